/*
 * Periodically prunes stored heartbeat events for each device serial in a background coroutine on
 * the IO dispatcher. The coroutine starts from the constructor and stops when the bean is
 * destroyed. An outer loop supervises an inner sweep loop. Each sweep lists all serials, asks the
 * repository to delete heartbeats past the keep count for each one, then sleeps for the period. If
 * a sweep throws, the outer loop restarts it after a fixed pause.
 */
package com.dordelia.uprox.consoleunified.services.sanitizer

import com.dordelia.uprox.consoleunified.repositories.EventRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import jakarta.annotation.PreDestroy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import kotlin.time.Duration.Companion.seconds

/**
 * Without configuration, 10 heartbeats are kept per serial and a sweep runs every 3600 seconds,
 * which is one hour.
 */
@Service
class HeartbeatSanitizer(
    private val eventRepository: EventRepository,
    @Value("\${sanitizer.heartbeat.keep.last.heartbeat.count:10}")
    private val keepLastHeartbeatCount: Int,
    @Value("\${sanitizer.heartbeat.period.seconds:3600}")
    private val sanitizerPeriodSeconds: Int,
) : CoroutineScope by CoroutineScope(Dispatchers.IO) {
    private val log = KotlinLogging.logger {}

    init {
        // A keep count of 0 or below disables sanitizing entirely, and no coroutine is launched.
        if (keepLastHeartbeatCount > 0) {
            log.info {"Heartbeat sanitizer configured, clear heartbeat with period $sanitizerPeriodSeconds seconds, keep last: $keepLastHeartbeatCount"}
            val restartTimeout = 10.seconds
            launch {
                // Restarts the sanitizing loop after a failure, waiting restartTimeout before each restart
                var mustContinue = true
                // Starts false so the first sweep runs immediately, while every later restart
                // first waits restartTimeout.
                var delayBeforeStart = false
                while (isActive && mustContinue) {
                    try {
                        // coroutineScope suspends until the launched sweep ends and rethrows its
                        // failure here, so the catch below turns a failed sweep into another pass
                        // of the outer loop.
                        val job = coroutineScope {
                            launch {
                                if (delayBeforeStart)
                                    delay(restartTimeout)
                                delayBeforeStart = true
                                while (isActive) {
                                    log.trace {"Start sanitize heartbeat, keep last $keepLastHeartbeatCount heartbeats for each panel"}
                                    var deletedHeartbeatCounter = 0
                                    eventRepository.findAllSerials().forEach {
                                        // A failure for one serial is swallowed, so the remaining
                                        // serials are still processed and that serial adds nothing
                                        // to the counter.
                                        runCatching {
                                            deletedHeartbeatCounter += eventRepository.deleteHeartbeatAfterOffsetForDevice(keepLastHeartbeatCount, it).toInt()
                                        }
                                    }
                                    // The counter is the sum of the repository's per-serial
                                    // results; for example, results of 5 and 0 give 5.
                                    log.info {"Sanitized $deletedHeartbeatCounter heartbeats, next sanitizing after $sanitizerPeriodSeconds seconds"}
                                    delay(sanitizerPeriodSeconds.seconds)
                                }
                                mustContinue = false
                            }.apply {
                                // The handler receives the failure or cancellation cause, or null
                                // when the job completes normally.
                                invokeOnCompletion { log.warn(it) { "Recover heartbeat sanitizer planer from | "} }
                            }
                        }
                        if (job.isCancelled) mustContinue = false
                    } catch (e: Exception) {
                        mustContinue = true
                    }
                }
            }
        } else {
            log.info { "Warning! KeepLastHeartbeatCount: $keepLastHeartbeatCount, shouldn't clear heartbeat" }
        }
    }

    @PreDestroy
    fun destroy() {
        log.trace { "Stopping heartbeat sanitizer" }
        // Cancelling the scope interrupts the pending delay, and once isActive is false both loops
        // stop.
        cancel()
    }
}
