/*
 * Keeps the latest channel handler for each device serial, stamped with the time it was stored,
 * and on a fixed-delay schedule sends every pending packet to each live device through its
 * handler. A connection is live while its stamp is within the configured number of seconds of now.
 * Stale serials are gathered during the walk and only then removed, and their packet queues are
 * cleared only if they are still stale at removal time. Calling putDeviceConnection again for a
 * serial refreshes its stamp and replaces its handler.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel;

import com.dordelia.uprox.consoleunified.services.network.backcommands.IPacketsForSending;
import com.dordelia.uprox.consoleunified.utils.Tuple;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DeviceCommandSendService {

    private final IPacketsForSending packetsForSending;

    /**
     * Keyed by device serial; first is the store time in epoch milliseconds and second is the
     * handler. A concurrent map lets puts run while the scheduled walk iterates, without
     * ConcurrentModificationException.
     */
    private final Map<Long, Tuple<Long, IDeviceChannelHandler>> channels = new ConcurrentHashMap<>();
    /**
     * Liveness window in seconds, 15 when the property is unset.
     */
    @Value("${device.connection.live.seconds:15}")
    private long deviceConnectionLive;

    public void putDeviceConnection(long usn, IDeviceChannelHandler deviceChannelHandler) {
        log.trace("Save new connection for device {}. Protocol: {}", usn, deviceChannelHandler.getProtocol());
        // A second put for the same serial overwrites the handler and resets the stamp, which
        // keeps the device live.
        channels.put(usn, new Tuple<>(System.currentTimeMillis(), deviceChannelHandler));
    }

    @Scheduled(fixedDelayString = "${device.messages.sender.rate}", initialDelay = 500)
    void sendMessagesToDevices() {
        Set<Long> cleaner = new HashSet<>();
        for (var entry : channels.entrySet()) {
            if (channelIsLive(entry.getValue().first)) {
                try {
                    byte[] packetToDevice = packetsForSending.getInfoForDevice(entry.getKey());
                    // Drains the device's queue in one pass, stopping when getInfoForDevice
                    // returns null. An exception ends sending for this device only, and the walk
                    // goes on to the others.
                    while (packetToDevice != null) {
                        entry.getValue().second.sendToDevice(packetToDevice);
                        packetToDevice = packetsForSending.getInfoForDevice(entry.getKey());
                    }
                } catch (Exception ex) {
                    log.error("Can't send pending packets to device {} | ", entry.getKey(), ex);
                }
            } else {
                // Removal is left to the second loop so the map is not changed in the middle of
                // this walk.
                cleaner.add(entry.getKey());
            }
        }

        for (var key : cleaner) {
            // Checked again, so a connection the device put since the walk stays with its queue.
            channels.computeIfPresent(key, (usn, channel) -> {
                if (channelIsLive(channel.first)) {
                    return channel;
                }
                packetsForSending.clearQueue(usn);
                log.trace("Remove channel from device {}", usn);
                return null;
            });
        }
    }

    public boolean hasChannel(Long serial) {
        return channels.containsKey(serial);
    }

    private boolean channelIsLive(Long time) {
        // Example: with 15 seconds and now = 100000 ms the threshold is 85000, so a stamp of 85000
        // is live and 84999 is stale.
        return System.currentTimeMillis() - deviceConnectionLive * 1_000 <= time;
    }
}
