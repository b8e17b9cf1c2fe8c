/*
 * Keeps heartbeat periods per panel serial and turns them into timeouts in milliseconds. Periods
 * that arrive in minutes are stored in seconds in a concurrent map. For cloud sources, lookups
 * ignore the map and use the configured cloud period. For other sources, lookups fall back to the
 * configured default when the serial has no entry. A timeout is the period times a per-source
 * multiplier, plus a percentage margin, and cloud timeouts are raised to a configured minimum.
 */
package com.dordelia.uprox.consoleunified.services.panel.heartbeat;

import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PanelHeartBeatPeriodService {


    /**
     * Keyed by panel serial, with values in seconds; entries are replaced on each put and never
     * removed here.
     */
    private final Map<Long, Integer> panelsHeartBeatPeriodInSeconds = new ConcurrentHashMap<>();

    @Value("${cloud.panel.heartbeat.period.seconds.normal}")
    private Integer cloudPanelHeartBeatPeriodNormal;

    @Value("${default.panel.heartbeat.period.seconds}")
    private Integer defaultPanelHeartBeatPeriod;

    @Value("${cloud.heartbeat.timeout.percents}")
    private int cloudTimeoutPercents;

    @Value("${cloud.heartbeat.timeout.multiplier}")
    private int cloudTimeoutMultiplier;

    @Value("${direct.heartbeat.timeout.percents}")
    private int directTimeoutPercents;

    @Value("${direct.heartbeat.timeout.multiplier}")
    private int directTimeoutMultiplier;

    @Value("${cloud.timeout.minimal.seconds.value}")
    private int cloudTimeoutMinimalValueSeconds;

    public void putHeartBeatPeriodInMinutes(@NonNull Long serial, @NonNull Integer heartBeatPeriodInMinutes) {
        // Stores seconds, so a 5-minute period is kept as 300.
        panelsHeartBeatPeriodInSeconds.put(serial, heartBeatPeriodInMinutes * 60); // in seconds.
        log.trace("Put heartbeat period: {} for serial: {}", heartBeatPeriodInMinutes, serial);
    }


    public Integer getHeartBeatPeriodOfPanelInSeconds(@NonNull Long serial, @NonNull EventSource eventSource) {
        // Cloud sources always get the configured cloud period, so stored per-serial values only
        // affect non-cloud sources.
        if (eventSource.equals(EventSource.CLOUD)) {
            return getCloudHeartbeat();
        }
        if (panelsHeartBeatPeriodInSeconds.containsKey(serial)) {
            return panelsHeartBeatPeriodInSeconds.get(serial);
        } else {
            return defaultPanelHeartBeatPeriod;
        }
    }

    /**
     * Important - get timeout in percents of currently set heartbeat period
     *
     * @param eventSource - cloud or direct.
     */
    public int getTimeoutPercent(@NonNull EventSource eventSource) {
        if (EventSource.CLOUD == eventSource) {
            return cloudTimeoutPercents;
        } else {
            return directTimeoutPercents;
        }
    }

    public int getTimeoutMultiplier(@NonNull EventSource eventSource) {
        if (EventSource.CLOUD == eventSource) {
            return cloudTimeoutMultiplier;
        } else {
            return directTimeoutMultiplier;
        }
    }

    public long getTimeoutForThePanel(@NonNull Long serial, @NonNull EventSource eventSource) {
        long timeout = countPanelTimeout(getHeartBeatPeriodOfPanelInSeconds(serial, eventSource),
                getTimeoutPercent(eventSource), getTimeoutMultiplier(eventSource));

        // The minimum is compared in milliseconds: with a 60-second minimum, any cloud timeout up
        // to 60000 ms returns 60000.
        if (EventSource.CLOUD == eventSource && timeout <= cloudTimeoutMinimalValueSeconds * 1000L) {
            return cloudTimeoutMinimalValueSeconds * 1000L;
        }
        return timeout;
    }

    /**
     * Adds the timeout percent to the multiplied heartbeat period.
     *
     * @return - calculated timeout in milliseconds
     */
    private long countPanelTimeout(@NonNull Integer heartbeatPeriodSeconds, int timeoutPercent, int multiplier) {
        // Casting to long first keeps the whole product in long arithmetic, and the final division
        // truncates. For example, 300 s with multiplier 2 and 20 percent gives 300*2*1000*120/100
        // = 720000 ms.
        return (long) heartbeatPeriodSeconds * multiplier * 1000L * (100 + timeoutPercent) / 100;
    }

    private int getCloudHeartbeat() {
        return cloudPanelHeartBeatPeriodNormal;
    }
}
