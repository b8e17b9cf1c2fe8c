/*
 * Sends the events from one server's deque over a TCP connection handled by ATCPForwarder.
 * startService opens the socket and starts a daemon loop that polls the deque, encodes and sends
 * each event, reads the reply and reports the event time to the parent MultipleTcpForwarder. On an
 * IOException the event is put back at the head of its deque through the parent and the socket is
 * restarted.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing.multiple.tcp;

import com.dordelia.uprox.consoleunified.domain.exceptions.AviConvertingException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ConvertingError;
import com.dordelia.uprox.consoleunified.domain.pojo.EncoderType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.forwarder.IForwarderService;
import com.dordelia.uprox.consoleunified.services.forwarder.ILastSendEventsService;
import com.dordelia.uprox.consoleunified.services.network.servers.outgoing.ATCPForwarder;
import com.dordelia.uprox.consoleunified.services.network.servers.outgoing.limitations.ASendLimitation;
import com.dordelia.uprox.consoleunified.services.utility.CSRResponse;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;
import com.dordelia.uprox.consoleunified.services.utility.encoder.DeviceEventEncoder;
import com.dordelia.uprox.consoleunified.services.utility.encoder.EncodeDecodeUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TCPSingleForwarder extends ATCPForwarder {
    private final BlockingQueue<EventDTO> queue;
    private final String name;
    private final MultipleTcpForwarder multipleTcpForwarder;

    public TCPSingleForwarder(IForwarderService eventsService,
                       ILastSendEventsService lastSendEventsService,
                       ASendLimitation sendLimitation,
                       DeviceEventEncoder deviceEventEncoder,
                       String serverIP,
                       int serverPort,
                       String name,
                       BlockingQueue<EventDTO> queue,
                       String remoteEventsFormat,
                       MultipleTcpForwarder multipleTcpForwarder
    ) {
        super(eventsService, lastSendEventsService, sendLimitation, deviceEventEncoder, serverPort, serverIP, remoteEventsFormat, 5, 10);
        this.queue = queue;
        this.name = name;
        this.multipleTcpForwarder = multipleTcpForwarder;
    }

    @Override
    public void startService() {
        log.info("TCP Forwarder {} starting", name);
        // A second call while the forwarder is running does nothing.
        if (serviceWork.get()) {
            return;
        }
        connectionLostTime = ClockUtilityKt.getCurrentDateTime();
        startSocket();
        // Set before the sender thread starts, so its do-while keeps looping after the first pass.
        serviceWork.set(true);
        Thread retransmit = new Thread(this::sendEventsThread);
        retransmit.setDaemon(true);
        retransmit.start();
        log.info("TCP Forwarder {} ready", name);
    }

    private void sendEventsThread() {
        do {
            Optional<EventDTO> event = Optional.empty();
            try {
                // No event is taken from the deque while disconnected, so queued events wait for
                // the connection.
                if (connectionEstablishedCheck()) {
                    event = getEventForSending();
                    if (!event.isEmpty()) {
                        // Events that need extra information go through asyncSender, and no reply
                        // is read here.
                        if (EncodeDecodeUtils.infoShouldBeEnriched(event.get(), encoderType)) {
                            log.trace("Send event is async mode and add extra info");
                            asyncSender(event.get());
                        } else if (encoderType == EncoderType.SIA_DC_09) {
                            // For SIA DC-09, the event is sent up to three times while the reply
                            // asks for a resend; the packet number is then raised once, however
                            // many attempts were made.
                            for (int i = 0; i < 3; i++) {
                                sendEvent(convertEvent(event.get(), true));
                                CSRResponse response = receiveAnswer();
                                if (response != CSRResponse.SHOULD_BE_RESENTED) break;
                            }
                            deviceEventEncoder.incrementPacketNumber(encoderType);
                        } else {
                            sendEvent(convertEvent(event.get(), true));
                            receiveAnswer();
                        }
                        // Runs after each of the three branches, including the one that ignores
                        // the reply.
                        saveTimeOfLastSendEvent(event.get());
                        processSendLimitations();
                        // The parent keeps only the newest time reported by any forwarder.
                        multipleTcpForwarder.setLastSendEventTime(event.get().getTimeOfEvent());
                    }
                }
            } catch (AviConvertingException e) {
                log.error("Can't convert images to avi, retry | ", e);
                // An AVI conversion failure hands the event back to the events service rather than
                // to this server's deque.
                eventsService.forwardEvent(event.get());
            } catch (ConvertingError e) {
                // On a conversion error the event is dropped for this server.
                log.error("Can't convert event | ", e);
            } catch (IOException e) {
                log.error("Can't send event, try to restart socket | ", e);
                // Put back at the head of this server's deque, so the same event is sent first
                // after the socket restarts.
                multipleTcpForwarder.returnEventToQueue(name, event.get());
                connectionLostTime = LocalDateTime.now();
                restartSocket();
            }
        } while (serviceWork.get());
    }

    @Override
    protected Optional<EventDTO> getEventForSending() {
        try {
            // The 2-second timeout lets the loop recheck serviceWork, so a stop takes effect
            // within about two seconds while the deque is empty; an interrupt is treated as no
            // event.
            EventDTO res = queue.poll(2, TimeUnit.SECONDS);
            if (res == null) return Optional.empty();
            return Optional.of(res);
        } catch (InterruptedException ex) {
            return Optional.empty();
        }
    }
}
