/*
 * Relays queued alarm events over one long-lived TCP connection to the remote server. startService
 * blocks until the socket connects, then starts a daemon thread that takes events one at a time,
 * encodes and writes each, and waits for the answer before the next. A write or read error
 * re-queues the event and reconnects, and the loop runs until stopWorking clears the service flag.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing;

import com.dordelia.uprox.consoleunified.domain.exceptions.AviConvertingException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ConvertingError;
import com.dordelia.uprox.consoleunified.domain.pojo.EncoderType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.forwarder.IForwarderService;
import com.dordelia.uprox.consoleunified.services.forwarder.ILastSendEventsService;
import com.dordelia.uprox.consoleunified.services.network.servers.outgoing.limitations.ASendLimitation;
import com.dordelia.uprox.consoleunified.services.utility.CSRResponse;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;
import com.dordelia.uprox.consoleunified.services.utility.encoder.DeviceEventEncoder;
import com.dordelia.uprox.consoleunified.services.utility.encoder.EncodeDecodeUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Able to send ContactId events from Alarm panel to remote CSR (Cloud Servers if) in TCP way.
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "remote.forwarder.type", havingValue = "tcp")
public class TCPForwarder extends ATCPForwarder {

    public TCPForwarder(
            IForwarderService eventsService,
            ILastSendEventsService lastSendEventsService, ASendLimitation sendLimitation,
            DeviceEventEncoder deviceEventEncoder,
            @Value("${tcp.remote.server.port}") int serverPort,
            @Value("${tcp.remote.server.ip}") String serverIP,
            @Value("${remote.events.format}") String remoteEventsFormat
    ) {
        // Read timeout of 5 seconds, and a 10-second wait between failed connection attempts.
        super(eventsService, lastSendEventsService, sendLimitation,
                deviceEventEncoder, serverPort, serverIP, remoteEventsFormat, 5, 10);
    }

    /**
     * Open socket and start separate Thread for retransmit incoming events to the remote server
     */
    @Override public void startService() {
        log.info("TCP Forwarder starting");
        // A second call while running returns at once, so only one socket and one sender thread
        // exist.
        if (serviceWork.get()) {
            return;
        }
        // Set before connecting, so a loss time exists even before the first successful
        // connection.
        connectionLostTime = ClockUtilityKt.getCurrentDateTime();
        startSocket();
        serviceWork.set(true);
        Thread retransmit = new Thread(this::sendEventsThread);
        retransmit.setDaemon(true);
        retransmit.start();
        log.info("TCP Forwarder ready");
    }

    /**
     * Full logic for sending events to remote CSR
     */
    private void sendEventsThread() {
        Optional<EventDTO> event;
        do {
          // Reset on each pass so the error handlers below refer only to the event taken in this
          // pass.
          event = Optional.empty();
          try {
                // While disconnected this sleeps 5 seconds and skips the pass.
                if (connectionEstablishedCheck()) {
                    event = getEventForSending();
                    if (!event.isEmpty()) {
                        // Events that need extra info go to a separate sender thread, which
                        // re-queues them itself on failure, so this loop is not held up.
                        if (EncodeDecodeUtils.infoShouldBeEnriched(event.get(), encoderType)) {
                            log.trace("Send event is async mode and add extra info");
                            asyncSender(event.get());
                        } else if (encoderType == EncoderType.SIA_DC_09) {
                            // Up to three sends: a SHOULD_BE_RESENTED answer repeats the send and
                            // any other answer stops; answers SHOULD_BE_RESENTED then OK give two
                            // sends.
                            for (int i = 0; i < 3; i++) {
                                sendEvent(convertEvent(event.get(), true));
                                CSRResponse response = receiveAnswer();
                                if (response != CSRResponse.SHOULD_BE_RESENTED) {
                                    break;
                                }
                            }
                            // packet number changes once the resend attempts for the event are over
                            deviceEventEncoder.incrementPacketNumber(encoderType);
                        } else {
                            // The answer is read but not acted on; for SURGARD a read timeout
                            // already counts as OK.
                            sendEvent(convertEvent(event.get(), true));
                            receiveAnswer();
                        }
                        saveTimeOfLastSendEvent(event.get());
                        processSendLimitations();
                    }
                }
            } catch (ConvertingError e) {
                log.error("Can't convert event | ", e);
            } catch (AviConvertingException e) {
                log.error("Can't convert images to avi, retry | ", e);
                // Re-queued so the conversion is tried again on a later pass.
                eventsService.forwardEvent(event.get());
            } catch (IOException e) {
                log.error("Can't send event, try to restart socket | ", e);
                // Only the send and receive calls throw IOException, and both run after the event
                // is taken. The event is re-queued first, then restartSocket blocks until
                // reconnected and passes the new connect time to the forwarder service.
                eventsService.forwardEvent(event.get());
                connectionLostTime = LocalDateTime.now();
                restartSocket();
            }
        } while (serviceWork.get());
    }
}
