/*
 * Relays queued alarm events over short TCP connections: for each event a socket is opened, the
 * event is written, the answer is read, and the socket is closed again. startService only starts
 * the daemon sender thread, and no connection is held between events. A lock stops the main loop
 * and the async sender threads from overlapping on the shared socket fields.
 * isConnectionEstablished reports the link as up for three heartbeat periods after the last
 * connect.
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
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Able to send ContactId events from Alarm panel to remote CSR (Cloud Servers if) in TCP way.
 * Events should be send in areas of HEARTBEAT, thus a lot of time we don't have open connection
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "remote.forwarder.type", havingValue = "tcp-pulse")
public class TCPPulseForwarder extends ATCPForwarder {

    /**
     * Held for the whole open, send, receive and close cycle of one event, because every cycle
     * reuses the inherited socket and stream fields.
     */
    protected final ReentrantLock lockSocket = new ReentrantLock();
    /**
     * Heartbeat period in seconds, taken from the property the heartbeat scheduler uses; when
     * null, only the live socket flag counts.
     */
    private final Long heartBeatPeriod;

    public TCPPulseForwarder(
            IForwarderService eventsService,
            ILastSendEventsService lastSendEventsService, ASendLimitation sendLimitation,
            DeviceEventEncoder deviceEventEncoder,
            @Value("${tcp.remote.server.port}") int serverPort,
            @Value("${tcp.remote.server.ip}") String serverIP,
            @Value("${remote.events.format}") String remoteEventsFormat,
            @Value("${internal.heartbeat.period}") Long heartBeatPeriod
    ) {
        // Read timeout of 4 seconds, and a 2-second wait between failed connection attempts.
        super(eventsService, lastSendEventsService, sendLimitation, deviceEventEncoder,
                serverPort, serverIP, remoteEventsFormat, 4, 2);
        this.heartBeatPeriod = heartBeatPeriod;
    }

    /**
     * Start separate Thread for sending incoming events to the remote server
     */
    @Override public void startService() {
        log.info("TCP-Pulse Forwarder starting");
        if (serviceWork.get()) {
            return;
        }
        // Set before any event is sent, so status has a loss time while no connection has yet been
        // made.
        connectionLostTime = ClockUtilityKt.getCurrentDateTime();
        serviceWork.set(true);
        Thread retransmit = new Thread(this::sendEventsThread);
        retransmit.setDaemon(true);
        retransmit.start();
        log.info("TCP-Pulse Forwarder ready");
    }

    /**
     * Full logic for sending events to remote CSR
     */
    private void sendEventsThread() {
        // Counts non-OK answers in SIA_DC_09 mode; it carries over between passes rather than
        // being reset for each event.
        int attemptsToSend = 0;
        do {
            Optional<EventDTO> event = getEventForSending();
            if (!event.isEmpty()) {
                // Such an event goes to a separate thread in full form and is then also sent here
                // in simple form.
                if (EncodeDecodeUtils.infoShouldBeEnriched(event.get(), encoderType)) {
                    asyncSender(event.get());
                }
                CSRResponse response = sendEvent(event.get(), true);
                if (encoderType == EncoderType.SIA_DC_09) {
                    // Example: answers SHOULD_BE_RESENTED, SHOULD_BE_RESENTED, FAIL raise the
                    // count to 3, re-queuing the event only on the two resend answers; the next
                    // answer finds the count at 3, so the count resets and the packet number
                    // advances, as it does on any OK answer.
                    if (attemptsToSend < 3 && response != CSRResponse.OK) {
                        attemptsToSend++;
                        if (response == CSRResponse.SHOULD_BE_RESENTED) {
                            eventsService.forwardEvent(event.get());
                        }
                    } else {
                        attemptsToSend = 0;
                        //only in case we don't retry send the event
                        deviceEventEncoder.incrementPacketNumber(encoderType);
                    }
                }
            }
        } while (serviceWork.get());
    }

    /**
     * Some encoders need process event in MultiThread mode, to avoid big pause between events send function send
     * data in MultiThread mode. Overloaded realisation of logic is described for Pulse use case
     * @param event event to handle
     */
    @Override protected void asyncSender(@NonNull EventDTO event) {
        Thread sender = new Thread(() -> sendEvent(event, false));
        sender.setDaemon(true);
        sender.start();
    }

    private CSRResponse sendEvent(@NonNull EventDTO event, boolean isSimple) {
        CSRResponse response = CSRResponse.FAIL;
        try {
            lockSocket.lock();
            // Encoding comes before connecting, so a conversion error never opens a socket.
            String readyForSend = convertEvent(event, isSimple);
            // Blocks, retrying every 2 seconds, until the server accepts.
            startSocket();
            sendEvent(readyForSend);
            response = receiveAnswer();
            saveTimeOfLastSendEvent(event);
            processSendLimitations();
        } catch (AviConvertingException e) {
            log.error("Can't convert images to avi, retry | ", e);
            eventsService.forwardEvent(event);
            return response;
        } catch (ConvertingError e) {
            log.error("Can't convert event {} | ", event, e);
            return response;
        } catch (IOException e) {
            log.error("Can't send event {} try to restart socket | ", event, e);
            eventsService.forwardEvent(event);
            // No reconnect here, because the next event opens a new socket anyway.
            connectionLostTime = LocalDateTime.now();
            return response;
        } finally {
            // Runs on every path, so the socket is closed and the connected flag is cleared before
            // another thread can take the lock.
            closeSocket();
            lockSocket.unlock();
        }
        return response;
    }

    @Override public boolean isConnectionEstablished() {
        // connectionEstablishedTime stays NULL until the socket has been opened at least once
        if (connectionEstablishedTime == null) {
            return false;
        } else if (heartBeatPeriod == null) {
            return super.isConnectionEstablished();
        }
        // With a 60-second period, a connect at 10:00:00 keeps this true until 10:03:00, even
        // though the socket was closed right after the event.
        return super.isConnectionEstablished() ||
                !connectionEstablishedTime.plusSeconds(3L * heartBeatPeriod).isBefore(LocalDateTime.now(ZoneOffset.UTC));
    }

}
