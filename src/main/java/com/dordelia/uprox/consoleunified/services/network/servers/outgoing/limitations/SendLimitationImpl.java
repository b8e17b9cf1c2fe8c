/*
 * Adapts the pause after each send so the measured rate nears send.limit per second. Every 30
 * seconds it closes the speed window and grows or shrinks timeout, and every five minutes it rolls
 * the period counter.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing.limitations;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "send.limitation.use", havingValue = "true")
@Log4j2
@NoArgsConstructor
public class SendLimitationImpl extends ASendLimitation {
    @Value("${send.limit}")
    private int SEND_LIMIT;

    @Scheduled(cron = "0 0/5 * * * ?") //every five minutes
    public void refreshTotalCount() {
        eventsForPreviousPeriod.set(currentPeriodCounter.getTotalCountAndClearData());
    }

    @Scheduled(cron = "0/30 * * * * ?")
    public void recountLimitations() {
        log.trace("Start processing timeout, SpeedLimit is {}", SEND_LIMIT);
        // With a limit of 0 nothing is measured or changed, so timeout stays 0 and the reported
        // speed keeps its last value.
        if (SEND_LIMIT == 0) { //send limitation disabled
            return;
        }

        CountData data = statistic;
        // Swapping first lets later sends fall into the new window while the old one is measured.
        statistic = new CountData();
        // Truncated to int, so 10.9 per second against a limit of 10 counts as equal and leaves
        // timeout unchanged.
        int speed = (int) data.countSpeed();
        currentSpeed.set(data.countSpeed());
        log.trace("Speed is {} messages per second", speed);
        long newTimeout;
        if (speed == SEND_LIMIT) {
            log.trace("Should not change anything");
            newTimeout = timeout.get();
        } else if (speed < SEND_LIMIT) {
            log.trace("Should reduce timeout. Old value {}", timeout.get());
            // Halves, but by at least 50 ms: 450 goes to 225, 113, 57, 7, then clamps to 0.
            newTimeout = timeout.get() - Long.max(50, timeout.get() / 2);
            if (newTimeout <= 0) {
                newTimeout = 0;
            }
        } else {
            log.trace("Should increase timeout. Old value {}", timeout.get());
            // Grows by half, at least 100 ms: from 0 it goes 100, 200, 300, 450.
            newTimeout = timeout.get() + Long.max(100, timeout.get() / 2);
        }

        // A zero timeout switches pacing off, so the forwarder's slowDown skips the sleep.
        hasLimitation.set(newTimeout != 0);
        timeout.set(newTimeout);
        log.trace("New timeout {}, use limitation {}", newTimeout, hasLimitation.get());
    }
}
