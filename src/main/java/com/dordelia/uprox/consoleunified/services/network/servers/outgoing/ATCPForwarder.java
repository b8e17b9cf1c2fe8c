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
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.springframework.lang.NonNull;

/**
 * Able to send ContactId events from Alarm panel to remote CSR (Cloud Servers if) in TCP way.
 * Extend TCP functionality to any way how to send events, just implement function startService()
 */
@Slf4j
public abstract class ATCPForwarder extends AForwarder {

    protected final IForwarderService eventsService;
    protected final ILastSendEventsService lastSendEventsService;
    protected final ASendLimitation sendLimitation;

    protected final DeviceEventEncoder deviceEventEncoder;

    protected final int serverPort;
    protected final String serverIp;
    protected final String forwarderFormat;

    /**
     * One buffer is reused by every receiveAnswer call, including those from async sender threads.
     * Each read takes at most 2048 bytes of the answer.
     */
    protected final byte[] answerBuffer = new byte[2048];

    private final int socketTimeoutInSeconds;
    private final int socketReopenTimeoutInSeconds;

    protected EncoderType encoderType;

    protected Socket socket;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /**
     * Serialises writes, so the bytes of two events sent from the loop thread and an async thread
     * never interleave on the stream.
     */
    private final Lock senderLock = new ReentrantLock();

    protected ATCPForwarder(
            IForwarderService eventsService, ILastSendEventsService lastSendEventsService, ASendLimitation sendLimitation,
            DeviceEventEncoder deviceEventEncoder, int serverPort, String serverIp, String forwarderFormat,
            int socketTimeout, int socketReopenTimeout
    ) {
        this.eventsService = eventsService;
        this.lastSendEventsService = lastSendEventsService;
        this.sendLimitation = sendLimitation;
        this.deviceEventEncoder = deviceEventEncoder;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.forwarderFormat = forwarderFormat;
        this.socketTimeoutInSeconds = socketTimeout;
        this.socketReopenTimeoutInSeconds = socketReopenTimeout;
        // Must come after forwarderFormat is assigned, because getEncoderType reads it.
        encoderType = getEncoderType();
    }

    /**
     * Infinity loop to open socket, in case of success exit from loop. In case of error try to reopen again
     */
    protected void startSocket() {
        log.trace("Try to open socket with Server IP: {} and Port: {}", serverIp, serverPort);
        // Has no attempt limit, so the calling thread stays here until the server accepts a
        // connection. An interrupted sleep is swallowed and the loop keeps trying.
        while (!connectionEstablished.get()) {
            try {
                socket = new Socket(serverIp, serverPort);
                // Converts seconds to milliseconds, for example 5 becomes 5000 ms. A read that
                // waits longer throws SocketTimeoutException.
                socket.setSoTimeout(socketTimeoutInSeconds * 1000);
                inputStream = new DataInputStream(socket.getInputStream());
                outputStream = new DataOutputStream(socket.getOutputStream());
                connectionEstablished.set(true);
                connectionEstablishedTime = ClockUtilityKt.getCurrentDateTime();
                log.trace("Socket is opened");
            } catch (IOException e) {
                log.error("Can't connect to server | ", e);
                try {
                    // Multiplies by 1000L so the pause is computed as a long, for example 10
                    // becomes 10000 ms.
                    Thread.sleep(socketReopenTimeoutInSeconds * 1000L);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
    }

    private EncoderType getEncoderType() {
        try {
            // A format name that matches no EncoderType falls back to SURGARD.
            return EncoderType.valueOf(forwarderFormat);
        } catch (IllegalArgumentException ex) {
            return EncoderType.SURGARD;
        }
    }

    /**
     * Closing socket and related resources, we can call this function every time
     */
    protected void closeSocket() {
        // The flag is cleared first so that a following startSocket actually reconnects instead of
        // returning at once.
        connectionEstablished.set(false);
        IOUtils.closeQuietly(inputStream);
        IOUtils.closeQuietly(outputStream);
        IOUtils.closeQuietly(socket);
        socket = null;
        log.trace("Socket is closed");
    }

    /**
     * Synchronized so two threads cannot interleave close and open. renewWork runs only after
     * startSocket returns and receives the new established time.
     */
    protected synchronized void restartSocket() {
        closeSocket();
        startSocket();
        eventsService.renewWork(connectionEstablishedTime);
        log.trace("Socket restarted");
    }

    /**
     * Stop service, do not forget save timestamp
     */
    @Override public void stopWorking() {
        // The flag is cleared before the socket closes, so send loops stop at their next check.
        serviceWork.set(false);
        lastSendEventsService.saveTimestamp();
        closeSocket();
    }

    protected void processSendLimitations() {
        if (sendLimitation.hasLimitation()) {
            try {
                // The pause length comes from the limitation. An interrupt only shortens the
                // pause.
                Thread.sleep(sendLimitation.timeout());
            } catch (InterruptedException e) {
                //ignore it
            }
        }
    }

    protected void saveTimeOfLastSendEvent(final EventDTO event) {
        // An event with no time leaves the last-sent timestamp unchanged.
        if (event.getTimeOfEvent() != null) {
            lastSendEventsService.setTimeOfLastSendEvent(event.getTimeOfEvent());
        }
    }

    /***
     * Get right event for send from events handler service
     * @return oldest (first) event from queue
     */
    protected Optional<EventDTO> getEventForSending() {
        return eventsService.getEventForSending();
    }

    /**
     * Waiting answer from socket during timeout and update result (OK, FAIL or resend)
     * @throws IOException in case of errors
     */
    protected CSRResponse receiveAnswer() throws IOException {
        // The response stays FAIL on timeout for every encoder except SURGARD. A read of -1 at end
        // of stream is passed to the encoder unchanged.
        CSRResponse response = CSRResponse.FAIL;
        // Under the send lock, so a sender thread and the loop never read the stream at once.
        senderLock.lock();
        try {
            int readBytes = inputStream.read(answerBuffer);
            response = deviceEventEncoder.processResponseFromCSR(readBytes, answerBuffer, encoderType);
            if (response == CSRResponse.OK) {
                log.trace("Received SIA_ACK");
            } else {
                log.trace("Does not received SIA_ACK \n{}",
                        Lazy.of(() -> BytesOperations.bytesToHex(answerBuffer, readBytes)));
            }
        } catch (SocketTimeoutException e) {
            log.error("Does not receive response from socket during timeout: {}, encoder type is: {}",
                    socketTimeoutInSeconds, encoderType);
            // For SURGARD a missing answer within the timeout counts as delivered.
            if (encoderType == EncoderType.SURGARD) {
                log.trace("Ignore timeout exception (according to specific of some Alarm Station Software)");
                response = CSRResponse.OK;
            }
        } finally {
            senderLock.unlock();
        }
        // Counts every send that reached this point, including FAIL and timeouts. It is skipped
        // when read throws any other IOException.
        sendLimitation.eventSend();
        return response;
    }

    /**
     * Convert event to ContactId string and return it
     * @param event - event to convert, and send to RemoteSCSR
     * @param isSimple - used if we have ResponseTPL with images (Aviguilon images for example)
     * @return string, ready for sending to RemoteServer
     */
    protected String convertEvent(EventDTO event, boolean isSimple) throws ConvertingError {
        String encodedEvent = deviceEventEncoder.encodeEvent(event, encoderType, isSimple);
        // A null or empty encoding is treated as a conversion error, so an empty packet is never
        // written.
        if (encodedEvent == null || encodedEvent.isEmpty()) {
            throw new ConvertingError("We can't encode event: " + event);
        }
        log.trace("Send event to server {}", encodedEvent);
        return encodedEvent;
    }

    /**
     * Send event to socket
     * @throws IOException in case of issues with socket
     */
    protected void sendEvent(String encodedEvent) throws IOException {
        senderLock.lock();
        try {
            byte[] data = BytesOperations.convertStringToByteArrayInEncoding(encodedEvent, "US-ASCII");
            outputStream.write(data);
            outputStream.flush();
            log.trace("Send data: {}, with length: {}", Lazy.of(() -> BytesOperations.bytesToHex(data)), data.length);
        } finally {
            senderLock.unlock();
        }
    }

    /**
     * Some encoders need process event in MultiThread mode, to avoid big pause between events send function send
     * data in MultiThread mode. In Thread we have handling of cases when we get ConvertingError and AviConvertingException
     * @param event event to handle
     */
    protected void asyncSender(@NonNull EventDTO event) {
        // The caller does not wait for this thread. A ConvertingError drops the event, while I/O
        // and AVI errors put it back through forwardEvent.
        Thread sender = new Thread(() -> {
           try {
                sendEvent(convertEvent(event, false));
                receiveAnswer();
                saveTimeOfLastSendEvent(event);
                processSendLimitations();
            } catch (ConvertingError e) {
                log.error("Can't convert event | ", e);
            } catch (IOException | AviConvertingException e) {
               log.error("Can't send event | ", e);
               eventsService.forwardEvent(event);
           }
        });
        sender.setDaemon(true);
        sender.start();
    }

    /***
     * Check that we connected to remote CSR, otherwise sleep 5 seconds and recheck
     * @return boolean - true if connected
     */
    protected boolean connectionEstablishedCheck() {
        if (connectionEstablished.get()) {
            // no sleep pause if connection established
            return true;
        }
        try {
            // Pauses for up to 5 s only while disconnected. An interrupt reports not connected.
            Thread.sleep(5000);
            return connectionEstablished.get();
        } catch (InterruptedException ignored) {
            return false;
        }
    }

    @Override public double getSpeed() {
        return sendLimitation.currentSpeed();
    }

    @Override public long getCountOfEventsInQueue() {
        return eventsService.getEventsCountInQueue();
    }

    @Override public long getCountOfEventsForPeriod() {
        return sendLimitation.getTotalCount();
    }

    @Override public long getCurrentCountOfEvents() {
        return sendLimitation.getEventsCount();
    }

}
