/*
 * Holds send statistics and pacing values shared between the forwarder and a scheduled subclass.
 * Each eventSend adds one to two counters: statistic, a speed window measured from its creation,
 * and currentPeriodCounter, which subclasses roll into eventsForPreviousPeriod. timeout and
 * hasLimitation start at 0 and false and change only when a subclass sets them.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing.limitations;

import com.google.common.util.concurrent.AtomicDouble;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ASendLimitation {
    /**
     * Non-final because subclasses swap in a new CountData to start a new speed window.
     */
    protected CountData statistic;

    protected TotalCountData currentPeriodCounter;

    protected AtomicDouble currentSpeed;

    protected AtomicBoolean hasLimitation;

    protected AtomicLong timeout;

    protected AtomicLong eventsForPreviousPeriod;

    public ASendLimitation() {
        statistic = new CountData();
        currentPeriodCounter = new TotalCountData();
        hasLimitation = new AtomicBoolean(false);
        timeout = new AtomicLong(0);
        eventsForPreviousPeriod = new AtomicLong(0);
        currentSpeed = new AtomicDouble(0);
    }

    static protected class CountData {
        private final AtomicLong sendEvents;
        private final AtomicLong startTime;

        CountData() {
            sendEvents = new AtomicLong(0);
            startTime = new AtomicLong(System.currentTimeMillis());
        }

        void addEvent() {
            sendEvents.getAndAdd(1);
        }

        /**
         * Divides by whole elapsed seconds: 45 events after 30.9 s give 45 / 30 = 1.5 per second;
         * no events, or under one second elapsed, give 0.
         */
        double countSpeed() {
            if (sendEvents.get() == 0){
                return 0;
            }
            var endTime = System.currentTimeMillis();
            long seconds = (endTime - startTime.get()) / 1000;
            if (seconds == 0) {
                return 0;
            }
            return (double)sendEvents.get() / (double)seconds;
        }
    }

    static protected class TotalCountData {
        private final AtomicLong totalCount;

        TotalCountData() {
            totalCount = new AtomicLong(0);
        }

        long getTotalCount() {
            return totalCount.get();
        }

        /**
         * getAndSet reads and zeroes in one step, so a concurrent event lands in exactly one
         * period.
         */
        long getTotalCountAndClearData() {
            return totalCount.getAndSet(0);
        }

        void addEvent() {
            totalCount.getAndAdd(1);
        }
    }

    public void eventSend() {
        statistic.addEvent();
        currentPeriodCounter.addEvent();
    }

    public boolean hasLimitation() {
        if (hasLimitation == null) {
            return false;
        }
        return hasLimitation.get();
    }

    public long timeout() {
        if (timeout == null) {
            return 0;
        }
        return timeout.get();
    }

    public double currentSpeed() {
        return currentSpeed.get();
    }

    /**
     * Returns the previous completed period, while getEventsCount returns the running count.
     */
    public long getTotalCount() {
        return eventsForPreviousPeriod.get();
    }

    public long getEventsCount() {
        return currentPeriodCounter.getTotalCount();
    }
}
