/*
 * Forwards queued events to one remote station over UDP and waits for a reply after each datagram.
 * startService binds the local socket and starts a daemon loop that takes events from the
 * forwarder service, encodes them as US-ASCII datagrams and sends each through sendEvent, which
 * retries and turns replies into connection state. Events needing enriched info are also sent in
 * full form from short-lived threads, so socketLock guards the socket, the reply buffer and the
 * packet numbering. sendLimitation counts every send and supplies the pause applied after each
 * exchange.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing;

import com.dordelia.uprox.consoleunified.domain.exceptions.AviConvertingException;
import com.dordelia.uprox.consoleunified.domain.pojo.EncoderType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.forwarder.IForwarderService;
import com.dordelia.uprox.consoleunified.services.forwarder.ILastSendEventsService;
import com.dordelia.uprox.consoleunified.services.network.servers.outgoing.limitations.ASendLimitation;
import com.dordelia.uprox.consoleunified.services.utility.CSRResponse;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;
import com.dordelia.uprox.consoleunified.services.utility.encoder.DeviceEventEncoder;
import com.dordelia.uprox.consoleunified.services.utility.encoder.EncodeDecodeUtils;
import com.dordelia.uprox.consoleunified.utils.ASServerResponses;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Tuple;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Process events and forward them to remote station
 * Use own thread for every forwarder
 */
@Service
@Slf4j
@RequiredArgsConstructor
@ConditionalOnProperty(name = "remote.forwarder.type", havingValue = "udp")
public class UDPForwarder extends AForwarder {
    private final IForwarderService eventsService;
    private final ILastSendEventsService lastSendEventsService;
    private final ASendLimitation sendLimitation;
    private final DeviceEventEncoder deviceEventEncoder;
    /**
     * Serialises each send-and-receive exchange, because the loop thread and enrichment threads
     * share the socket and one reply buffer.
     */
    private final Lock socketLock = new ReentrantLock();

    @Value("${udp.remote.server.port}")
    private final int serverPort;
    @Value("${udp.remote.server.ip}")
    private final String serverIP;
    @Value("${server.ip}")
    private String localIp;
    @Value("${udp.forwarder.port}")
    private int localPort;
    @Value("${udp.connection.lost.time}")
    private int connectionTimeout;
    /**
     * Sends per event before giving up; the do-while in sendEvent still tries once when this is
     * zero or negative.
     */
    @Value("${udp.connection.attempts}")
    private int udpConnectionAttempts;
    @Value("${remote.events.format}")
    private String remoteEventsFormat;

    private DatagramSocket socket;
    private SocketAddress address;
    private EncoderType encoderType;

    @Override
    public void startService() {
        log.info("UDP Forwarder starting");

        // The format is re-read even when the service already runs, so a repeated start updates
        // encoderType without rebinding.
        initiateEncoder();

        if (serviceWork.get()) {
            return;
        }

        connectionLostTime = ClockUtilityKt.getCurrentDateTime();


        address = new InetSocketAddress(serverIP, serverPort);

        try {
            // On a bind or lookup failure, serviceWork stays false and no thread starts, so a
            // later call can retry.
            socket = new DatagramSocket(localPort, InetAddress.getByName(localIp));

            socket.setSoTimeout(connectionTimeout);

            serviceWork.set(true);
            Thread retransmit = new Thread(this::sendEventsThread);
            retransmit.setDaemon(true);
            retransmit.start();
            // The flag is set here without any reply, so the first good reply skips renewWork;
            // only a recovery after connectionLostProcessing calls it.
            connectionEstablished.set(true);
            connectionEstablishedTime = ClockUtilityKt.getCurrentDateTime();
            log.info("UDP Forwarder ready");
        } catch (SocketException | UnknownHostException e) {
            log.error("Can't start UDP forwarder | ", e);
        }
    }

    /**
     * serviceWork is checked after each pass, so one more event can be taken after stopWorking
     * clears it.
     */
    private void sendEventsThread() {
        byte[] buffer = new byte[512];
        do {
            Optional<EventDTO> event = eventsService.getEventForSending();

            if (!event.isEmpty()) {
                // The full encoding (isSimple false) goes out on its own thread while this thread
                // still sends the simple one; both wait on socketLock, so their order on the wire
                // is not fixed.
                if (EncodeDecodeUtils.infoShouldBeEnriched(event.get(), encoderType)) {
                    asyncSender(event.get(), buffer);
                }
                eventSender(event.get(), buffer, true);
            }
        } while (serviceWork.get());
    }

    private void asyncSender(EventDTO event, byte[] buffer) {
        Thread sender = new Thread(() -> {
            eventSender(event, buffer, false);
        });
        sender.setDaemon(true);
        sender.start();
    }

    /**
     * An empty encoding drops the event, a confirmed send stores the event's own time as the last
     * sent time, and slowDown runs after every exchange, confirmed or not.
     */
    private void eventSender(EventDTO eventDTO, byte[] buffer, boolean isSimple) {
        try {
            Optional<Tuple<DatagramPacket, LocalDateTime>> data = prepareDataForSending(eventDTO, isSimple);
            if (data.isEmpty()) {
                return;
            }

            if (sendEvent(data.get().first, buffer)) {
                lastSendEventsService.setTimeOfLastSendEvent(data.get().second);
            }

            slowDown();
        } catch (AviConvertingException e) {
            log.error("Can't convert images to avi, retry | ", e);
            // Requeues the event so it is encoded again later.
            eventsService.forwardEvent(eventDTO);
        } catch (IOException e) {
            log.error("Can't send event {}, try to restart socket", eventDTO, e);
            // Reply timeouts are handled inside sendEvent, so this is any other socket error; the
            // event is not requeued.
            connectionLostProcessing();
        }
    }

    private Optional<Tuple<DatagramPacket, LocalDateTime>> prepareDataForSending(final EventDTO event, boolean isSimple) {
        String encodedEvent = deviceEventEncoder.encodeEvent(event, encoderType, isSimple);
        if (encodedEvent == null || encodedEvent.isEmpty()) {
            return Optional.empty();
        }
        log.trace("Send event to server {}", encodedEvent);


        byte[] data = BytesOperations.convertStringToByteArrayInEncoding(encodedEvent, "US-ASCII");

        return Optional.of(new Tuple<>(new DatagramPacket(data, data.length, address), event.getTimeOfEvent()));
    }


    /**
     * Each attempt sends, counts the send (retries included) in sendLimitation and waits up to
     * connectionTimeout ms for one reply. Any reply marks the connection established even if
     * rejected; only CSRResponse.OK advances the packet number and returns true. Example: 3
     * attempts, 2000 ms timeout, no replies: about 6 s of waiting plus the 10 s pause, all under
     * the lock.
     */
    private boolean sendEvent(@NonNull final DatagramPacket packet, byte[] buffer) throws IOException {
        socketLock.lock();
        try {
            int attempt = 0;
            do {
                socket.send(packet);
                sendLimitation.eventSend();
                DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(receivePacket);
                    CSRResponse response = deviceEventEncoder.processResponseFromCSR(receivePacket.getLength(), buffer, encoderType);

                    connectionEstablishedProcessing();
                    if (response == CSRResponse.OK) {
                        deviceEventEncoder.incrementPacketNumber(encoderType);
                        return true;
                    }
                } catch (SocketTimeoutException ex) {
                    log.error("Does not received response from AlarmStation | ", ex);
                }
                attempt++;
            } while (attempt < udpConnectionAttempts);

            log.error("Does not have connection with UDP Server");
            try {
                // The pause runs while holding socketLock, so enrichment threads wait too.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                log.error("Interrupted");
            }
            connectionLostProcessing();

            return false;
        } finally {
            socketLock.unlock();
        }
    }

    /**
     * The stub limitation never sets hasLimitation, so with it no pause occurs.
     */
    private void slowDown() {
        if (sendLimitation.hasLimitation()) {
            try {
                Thread.sleep(sendLimitation.timeout());
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Acts only on a lost-to-established change, passing the new time to renewWork.
     */
    private void connectionEstablishedProcessing() {
        if (connectionEstablished.get()) {
            return;
        }
        connectionEstablished.set(true);
        connectionEstablishedTime = ClockUtilityKt.getCurrentDateTime();
        eventsService.renewWork(connectionEstablishedTime);
    }

    /**
     * Acts only on an established-to-lost change, so repeated failures keep the first loss time.
     */
    private void connectionLostProcessing() {
        if (!connectionEstablished.get()) {
            return;
        }
        connectionEstablished.set(false);
        connectionLostTime = ClockUtilityKt.getCurrentDateTime();
    }

    @Override
    public void stopWorking() {
        // The send thread stops after its current iteration. The socket is closed, so a new start
        // can bind the same port.
        serviceWork.set(false);
        lastSendEventsService.saveTimestamp();
        connectionEstablished.set(false);
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public double getSpeed() {
        return sendLimitation.currentSpeed();
    }

    @Override
    public long getCountOfEventsInQueue() {
        return eventsService.getEventsCountInQueue();
    }

    @Override
    public long getCountOfEventsForPeriod() {
        // Total of the last completed five-minute period, while getCurrentCountOfEvents gives the
        // running one.
        return sendLimitation.getTotalCount();
    }

    @Override
    public long getCurrentCountOfEvents() {
        return sendLimitation.getEventsCount();
    }

    /**
     * A name that matches no EncoderType constant exactly falls back to SURGARD instead of failing
     * start-up.
     */
    private void initiateEncoder() {
        try {
            encoderType = EncoderType.valueOf(remoteEventsFormat);
        } catch (IllegalArgumentException ex) {
            log.warn("Wrong encoder TYPE: {}. We will use SURGARD", remoteEventsFormat);
            encoderType = EncoderType.SURGARD;
        }
    }

    private boolean processResponse(int readBytes, byte[] buffer, EncoderType encoderType) {
        switch (encoderType) {
            case XML:
                //TODO: process XML response
                return true;
            default:
                //other encoders answer with ACK (0x06)
                return !(readBytes == -1 || buffer[0] != ASServerResponses.SIA_ACK);
        }
    }
}
