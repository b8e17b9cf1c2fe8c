/*
 * Base for the services that relay alarm events to a remote receiving server, holding the
 * connection state that status callers read. Two atomic flags track whether a socket is open and
 * whether the forwarding loop should keep running, and two timestamps record the last connect and
 * the last loss; subclasses set all four and supply start, stop and the queue and rate counters.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Able to send ContactId events from Alarm panel to remote CSR (Cloud Servers if).
 */
public abstract class AForwarder {

    protected final AtomicBoolean connectionEstablished = new AtomicBoolean(false);
    protected final AtomicBoolean serviceWork = new AtomicBoolean(false);
    protected LocalDateTime connectionLostTime;
    protected LocalDateTime connectionEstablishedTime;

    public abstract void startService();

    public abstract void stopWorking();

    public boolean isConnectionEstablished() {
        return connectionEstablished.get();
    }

    /**
     * Returns null until a loss has been recorded; a pattern such as "HH:mm:ss" renders a 14:05:09
     * loss as "14:05:09", and an invalid pattern makes ofPattern throw IllegalArgumentException.
     */
    public String getConnectionLostTimeFormatted(String format) {
        if (connectionLostTime == null) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        return connectionLostTime.format(formatter);
    }

    public String getConnectionEstablishedTimeFormatted(String format) {
        if (connectionEstablishedTime == null) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        return connectionEstablishedTime.format(formatter);
    }

    public abstract double getSpeed();

    public abstract long getCountOfEventsInQueue();

    public boolean getServiceWork() {
        return serviceWork.get();
    }

    public abstract long getCountOfEventsForPeriod();

    public abstract long getCurrentCountOfEvents();

    public LocalDateTime getConnectionLostTime() {
        return connectionLostTime;
    }

    public LocalDateTime getConnectionEstablishedTime() {
        return connectionEstablishedTime;
    }
}
