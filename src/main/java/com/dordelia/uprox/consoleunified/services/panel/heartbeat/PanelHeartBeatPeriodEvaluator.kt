/*
 * Computes how long a panel may stay silent before its heartbeat is overdue, in milliseconds.
 * Non-cloud panels use a period stored per serial by putHeartBeatPeriodInMinutes, or a configured
 * default if none is stored. Cloud panels always use one configured period. The period is scaled
 * by a source-specific multiplier and percentage margin, and cloud results are raised to a
 * configured minimum.
 */
package com.dordelia.uprox.consoleunified.services.panel.heartbeat

import com.dordelia.uprox.consoleunified.domain.pojo.EventSource
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class PanelHeartBeatPeriodEvaluator(
    @Value("\${cloud.panel.heartbeat.period.seconds.normal}")
    private val cloudNormalPanelHeartBeatPeriodSeconds: Int,
    @Value("\${default.panel.heartbeat.period.seconds}")
    private val defaultPanelHeartBeatPeriodSeconds: Int,
    @Value("\${cloud.heartbeat.timeout.percents}")
    private val cloudTimeoutPercents : Int,
    @Value("\${cloud.heartbeat.timeout.multiplier}")
    private val cloudTimeoutMultiplier : Int,
    @Value("\${direct.heartbeat.timeout.percents}")
    private val directTimeoutPercents : Int,
    @Value("\${direct.heartbeat.timeout.multiplier}")
    private val directTimeoutMultiplier : Int,
    @Value("\${cloud.timeout.minimal.seconds.value}")
    private val cloudMinimalTimeoutSeconds : Int,
    )
{
    /**
     * Maps serial to period in seconds. Being concurrent, it can be written and read from
     * different threads.
     */
    private val panelsHeartBeatPeriodInSeconds = ConcurrentHashMap<Long, Int>()

    fun putHeartBeatPeriodInMinutes(serial : Long, heartBeatPeriodInMinutes : Int) {
        // Stores seconds so readers need no conversion, e.g. 2 minutes becomes 120.
        panelsHeartBeatPeriodInSeconds[serial] = heartBeatPeriodInMinutes * 60
        logger.trace { "Put heartbeat period: ${heartBeatPeriodInMinutes} min for serial: $serial"}
    }
    private fun getHeartBeatPeriodOfPanelInSeconds(serial : Long, source : EventSource) : Int {
        return if (source == EventSource.CLOUD) {
            cloudNormalPanelHeartBeatPeriodSeconds
        }
        else {
            // Cloud lookups never reach this map, so a period put for a cloud serial is ignored.
            panelsHeartBeatPeriodInSeconds.getOrDefault(serial, defaultPanelHeartBeatPeriodSeconds)
        }
    }
    private fun getTimeoutPercent(source : EventSource) : Int {
        return if (source == EventSource.CLOUD) {
            cloudTimeoutPercents
        }
        else {
            directTimeoutPercents
        }
    }

    private fun getTimeoutMultiplier(source : EventSource) : Int {
        return if (source == EventSource.CLOUD) {
            cloudTimeoutMultiplier
        }
        else {
            directTimeoutMultiplier
        }
    }
    private  val cloudMinimalTimeoutMillis : Long = cloudMinimalTimeoutSeconds * 1000L
    fun evaluateTimeoutForThePanelInMillis(serial: Long, source : EventSource) : Long {
        val timeoutMillis = countPanelTimeoutMillis(getHeartBeatPeriodOfPanelInSeconds(serial, source),
            getTimeoutPercent(source), getTimeoutMultiplier(source))
        // The minimum applies only to CLOUD sources; other sources return the computed value
        // unchanged.
        return if (EventSource.CLOUD == source && timeoutMillis <= cloudMinimalTimeoutMillis) {
            cloudMinimalTimeoutMillis
        }
        else timeoutMillis
    }
    private fun countPanelTimeoutMillis(
        heartBeatPeriodInSeconds: Int,
        percent: Int,
        multiplier: Int): Long {
        // Multiplying by (100 + percent) before dividing keeps the margin exact until the final
        // truncation, e.g. 60 s, multiplier 2, percent 20 gives 144000 ms.
        return (heartBeatPeriodInSeconds * multiplier * 1000L * (100 + percent ) / 100)
    }
    private val logger = KotlinLogging.logger {}
}
