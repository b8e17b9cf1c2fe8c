/*
 * Copies each event from the events service into a separate queue for every configured TCP server,
 * so each server receives the same stream. The constructor parses the server list and creates, for
 * each valid entry, one TCPSingleForwarder and one deque, both stored under that entry's text. On
 * start, each forwarder runs on its own thread and a daemon health checker polls them every 5
 * seconds to set the shared connectionEstablished flag and the connection times. The calling
 * thread then waits until some server connects, and a daemon consumer starts filling the deques.
 * Forwarders call back setLastSendEventTime after a send and returnEventToQueue after a failed
 * one.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing.multiple.tcp;

import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.forwarder.IForwarderService;
import com.dordelia.uprox.consoleunified.services.forwarder.ILastSendEventsService;
import com.dordelia.uprox.consoleunified.services.network.servers.outgoing.AForwarder;
import com.dordelia.uprox.consoleunified.services.network.servers.outgoing.limitations.ASendLimitation;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;
import com.dordelia.uprox.consoleunified.services.utility.encoder.DeviceEventEncoder;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@ConditionalOnProperty(name = "remote.forwarder.type", havingValue = "tcpMultiple")
public class MultipleTcpForwarder extends AForwarder {
    /**
     * Cap used by queueIsFull with a strict greater-than, so a deque can reach MAX_IN_QUEUE + 1
     * events before the consumer starts dropping the oldest ones.
     */
    private static final int MAX_IN_QUEUE = 10000;
    private final IForwarderService eventsService;
    private final ILastSendEventsService lastSendEventsService;
    private final DeviceEventEncoder eventEncoder;
    private final ASendLimitation sendLimitation;
    /**
     * Keyed by the "ip:port" entry text, the same key used in queues, which returnEventToQueue
     * relies on to find a forwarder's deque.
     */
    private final Map<String, TCPSingleForwarder> forwardersMap = new ConcurrentHashMap<>();
    private final Map<String, BlockingDeque<EventDTO>> queues = new ConcurrentHashMap<>();
    private final String remoteEventsFormat;
    /**
     * Written only inside the synchronized setLastSendEventTime, because several forwarder threads
     * report send times.
     */
    private LocalDateTime lastSendEvent;
    /**
     * False when no entry in the configuration was valid; startService then starts nothing.
     */
    private final AtomicBoolean serversConfigured = new AtomicBoolean();

    public MultipleTcpForwarder(
            IForwarderService eventsService,
            ILastSendEventsService lastSendEventsService,
            DeviceEventEncoder eventEncoder,
            ASendLimitation sendLimitation,
            @Value("${tcp.remote.servers.config}") String serversConfig,
            @Value("${remote.events.format}") String remoteEventsFormat
    ) {

        this.eventsService = eventsService;
        this.lastSendEventsService = lastSendEventsService;
        this.sendLimitation = sendLimitation;
        this.eventEncoder = eventEncoder;
        // Both times start at construction; healthCheck later moves the lost time forward to the
        // newest reported and the established time back to the oldest reported.
        this.connectionEstablishedTime = ClockUtilityKt.getCurrentDateTime();
        this.connectionLostTime = ClockUtilityKt.getCurrentDateTime();
        this.remoteEventsFormat = remoteEventsFormat;
        serversConfigured.set(configServers(serversConfig));
    }

    @Override
    public void startService() {
        // With no valid server, serviceWork stays false and no thread is started.
        if (serversConfigured.get()) {
            serviceWork.set(true);
            startWorking();
        }
    }

    @Override
    public void stopWorking() {
        serviceWork.set(false);
        for (TCPSingleForwarder forwarder : forwardersMap.values()) {
            forwarder.stopWorking();
        }
        lastSendEventsService.saveTimestamp();
    }

    @Override
    public double getSpeed() {
        return sendLimitation.currentSpeed();
    }

    @Override
    public long getCountOfEventsInQueue() {
        // Reports the backlog held by the events service, not the per-server deques.
        return eventsService.getEventsCountInQueue();
    }

    @Override
    public long getCountOfEventsForPeriod() {
        return sendLimitation.getTotalCount();
    }

    @Override
    public long getCurrentCountOfEvents() {
        return sendLimitation.getEventsCount();
    }

    /**
     * Order matters: the health checker is what sets connectionEstablished, so it must start
     * before the wait, or the wait would never end; the consumer starts only after a connection,
     * so no events are taken while every server is down.
     */
    private void startWorking() {
        startForwarders();
        startForwardersHealthChecker();
        waitForConnectionOfAnyServer();
        startEventConsumer();
    }

    private void startForwarders() {
        for (TCPSingleForwarder forwarder : forwardersMap.values()) {
            // One thread per forwarder, so the servers start independently rather than one after
            // another.
            new Thread(forwarder::startService).start();
        }
    }

    private void startForwardersHealthChecker() {
        Thread healthCheck = new Thread(this::healthCheck);
        healthCheck.setDaemon(true);
        healthCheck.start();
    }

    private void waitForConnectionOfAnyServer() {
        // Blocks the caller of startService, checking every 10 seconds; an interrupt is swallowed
        // and the wait goes on.
        while (!connectionEstablished.get()) {
            try {
                //noinspection BusyWait
                Thread.sleep(10_000);
            } catch (InterruptedException ignored) {

            }
        }
    }

    private void startEventConsumer() {
        Thread consumer = new Thread(this::consumer);
        consumer.setDaemon(true);
        consumer.start();
    }

    private void healthCheck() {
        while (serviceWork.get()) {
            boolean status = false;
            for (TCPSingleForwarder forwarder : forwardersMap.values()) {
                // A single connected forwarder is enough for the whole service to count as
                // connected.
                if (forwarder.isConnectionEstablished()) status = true;
                // Example: forwarders reporting lost times 10:00 and 10:05 leave 10:05;
                // established times 09:00 and 09:30 leave 09:00 if the starting value was later.
                connectionLostTime = setNewestTime(connectionLostTime, forwarder.getConnectionLostTime());
                connectionEstablishedTime = setOldestTime(connectionEstablishedTime, forwarder.getConnectionEstablishedTime());
            }
            connectionEstablished.set(status);
            try {
                //noinspection BusyWait
                Thread.sleep(5_000);
            } catch (InterruptedException ignored) {

            }
        }
    }

    /**
     * A null value keeps previous, and a null previous takes value.
     */
    private LocalDateTime setNewestTime(LocalDateTime previous, LocalDateTime value) {
        if (value == null) {
            return previous;
        }
        // Example: previous 10:00 and value 10:05 give 10:05; value 09:55 or an equal 10:00 keep
        // 10:00.
        if (previous == null || value.isAfter(previous)) {
            return value;
        } else {
            return previous;
        }
    }

    /**
     * As setNewestTime, a null value keeps previous, and a null previous takes value.
     */
    private LocalDateTime setOldestTime(LocalDateTime previous, LocalDateTime value) {
        if (value == null) {
            return previous;
        }
        // Example: previous 09:30 and value 09:00 give 09:00; an equal value keeps previous.
        if (previous == null || value.isBefore(previous)) {
            return value;
        } else {
            return previous;
        }
    }

    private boolean configServers(String serversConfig) {
        // The whole string must contain a colon; otherwise no server is configured.
        if (ServerConfigurationUtils.notValidServersConfigurationString(serversConfig)) return false;
        String[] servers = ServerConfigurationUtils.getServersConfigurations(serversConfig);
        boolean atLeastOneServerConfigured = false;
        for (String serverName : servers) {
            // An invalid entry is skipped without stopping the others; a repeated entry replaces
            // the earlier forwarder and deque under the same key.
            if (configServer(serverName)) {
                atLeastOneServerConfigured = true;
            }
        }
        return atLeastOneServerConfigured;
    }

    private boolean configServer(String serverName) {
        if (ServerConfigurationUtils.notValidServerName(serverName)) return false;
        String[] parts = serverName.split(":");

        String ip = parts[0];
        // notValidServerName has already checked for exactly two parts and a parseable port, so
        // this parse does not throw.
        int port = Integer.parseInt(parts[1]);

        // Unbounded deque; the cap is applied only by the consumer through queueIsFull, and
        // returnEventToQueue can add beyond it.
        BlockingDeque<EventDTO> queue = new LinkedBlockingDeque<>();
        log.trace("Starting forwarder to: {}:{}", ip, port);
        // The forwarder gets the same deque that is stored in queues, so whatever the consumer
        // puts there is what it polls.
        forwardersMap.put(
                serverName,
                new TCPSingleForwarder(eventsService,
                        lastSendEventsService,
                        sendLimitation,
                        eventEncoder,
                        ip,
                        port,
                        serverName,
                        queue,
                        remoteEventsFormat,
                        this)
        );
        queues.put(serverName, queue);
        return true;
    }

    /**
     * Read events from datasource and put it to each server queue
     */
    private void consumer() {
        while (serviceWork.get()) {
            if (connectionEstablished.get()) {
                // Each event taken from the source is put into every server's deque.
                Optional<EventDTO> event = eventsService.getEventForSending();
                if (event.isPresent()) {
                    for (Map.Entry<String, BlockingDeque<EventDTO>> entry : queues.entrySet()) {
                        putEventToForwarderQueue(entry.getKey(), entry.getValue(), event.get());
                    }
                    // Throttling happens once per event, not once per server.
                    slowdown();
                }
            } else {
                try {
                    // While no server is connected, no events are taken from the source.
                    Thread.sleep(5_000);
                } catch (InterruptedException e) {

                }
            }
        }
    }

    private void slowdown() {
        if (sendLimitation.hasLimitation()) {
            try {
                Thread.sleep(sendLimitation.timeout());
            } catch (InterruptedException e) {

            }
        }
    }

    private void putEventToForwarderQueue(@NonNull String name, @NonNull BlockingQueue<EventDTO> queue, @NonNull EventDTO event) {
        // Over the cap, the oldest event at the head is dropped to make room for the new one.
        if (queueIsFull(queue)) {
            removeAndAdd(name, queue, event);
        } else {
            putEventToQueue(name, queue, event);
        }
    }

    private void putEventToQueue(@NonNull String name, @NonNull BlockingQueue<EventDTO> queue, @NonNull EventDTO event) {
        try {
            // If the offer times out, the event is logged and lost for this server only.
            if (!queue.offer(event, 2, TimeUnit.SECONDS)) {
                log.error("Does not put event: {} to server {} queue", event, name);
            } else {
                log.trace("Put event: {}, to server {} queue", event, name);
            }
        } catch (InterruptedException ex) {
            log.error("Put event interrupted | ", ex);
        }
    }

    private void removeAndAdd(@NonNull String name, @NonNull BlockingQueue<EventDTO> queue, @NonNull EventDTO event) {
        log.warn("Queue of server: {} is full we start deleting old events", name);
        try {
            // The polled head event is discarded; if none arrives within a second, the new event
            // is still added.
            queue.poll(1, TimeUnit.SECONDS);
            putEventToQueue(name, queue, event);
        } catch (InterruptedException ex) {
            log.error("Remove and add event interrupted | ", ex);
        }
    }

    private boolean queueIsFull(@NonNull BlockingQueue<EventDTO> queue) {
        return queue.size() > MAX_IN_QUEUE;
    }

    public synchronized void setLastSendEventTime(LocalDateTime time) {
        // Several forwarders report the same event; only a time later than the stored one is kept
        // and counted, so an event delivered to three servers calls eventSend once.
        if (time == null) return;
        if (lastSendEvent == null || lastSendEvent.isBefore(time)) {
            lastSendEvent = time;
            lastSendEventsService.setTimeOfLastSendEvent(lastSendEvent);
            sendLimitation.eventSend();
        }
    }

    public void returnEventToQueue(@NonNull String name, @NonNull EventDTO event) {
        BlockingDeque<EventDTO> queue = queues.get(name);
        if (queue == null) {
            log.error("Does not have queue for server: {}", name);
            return;
        }
        try {
            // The failed event goes back to the head, so it is retried before newer events.
            queue.offerFirst(event, 2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            log.error("Can't put event: {} to queue of server: {} | ", event, name, ex);
        }
    }
}
