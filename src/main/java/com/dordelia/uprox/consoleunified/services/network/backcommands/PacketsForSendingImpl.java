/*
 * Keeps one LinkedBlockingQueue of byte messages per serial in a concurrent map. A message is
 * queued only while DeviceCommandSendService reports a channel for that serial; otherwise it is
 * dropped with a trace log. Readers take the oldest message or null. Clearing empties the queue
 * but keeps its map entry.
 */
package com.dordelia.uprox.consoleunified.services.network.backcommands;

import com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel.DeviceCommandSendService;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.extern.log4j.Log4j2;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class PacketsForSendingImpl implements IPacketsForSending {

    private final DeviceCommandSendService sendService;
    private final Map<Long, BlockingQueue<byte[]>> pendingPackets = new ConcurrentHashMap<>();

    public PacketsForSendingImpl(@Lazy DeviceCommandSendService sendService) {
        this.sendService = sendService;
    }

    @Override
    public synchronized void addInfoForDevice(Long serial, byte[] message) {
        if(!pendingPackets.containsKey(serial)){
            pendingPackets.putIfAbsent(serial, new LinkedBlockingQueue<>());
        }

        try {
            if(sendService.hasChannel(serial)){
                // The queue has no set bound, so put blocks only at Integer.MAX_VALUE entries.
                pendingPackets.get(serial).put(message);
            } else {
                log.trace("Can't send message because we does not have channel to device {}", serial);
            }
        } catch (InterruptedException e) {
            log.error("Cant put info for device | ", e);
        }
    }

    @Override
    public byte[] getInfoForDevice(Long serial) {
        if(pendingPackets.containsKey(serial)){
            // poll returns null on an empty queue, so callers get null both for an unknown serial
            // and for an empty queue.
            return pendingPackets.get(serial).poll();
        }

        return null;
    }

    @Override
    public void clearQueue(Long serial) {
        // Only the messages are cleared; the serial's queue stays in the map for later adds.
        if(pendingPackets.containsKey(serial) && pendingPackets.get(serial) != null){
            pendingPackets.get(serial).clear();
        }
    }
}
