package com.dordelia.uprox.consoleunified.services.unifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration

class EventUnifierRestartLoop(private val restartTimeout: Duration, private val service: EventUnifierService) {

    // Restarts the buffered-event tracker after a failure until it ends normally or its job is cancelled
    suspend fun CoroutineScope.runLoop() {
        var mustContinue = true
        var delayBeforeStart = false
        while (isActive && mustContinue) {
            try {
                // coroutineScope returns only after the launched tracker finishes, and rethrows
                // its failure here so the catch below can trigger a retry.
                val job = coroutineScope {
                    launch {
                        // The first run starts at once; every later run waits restartTimeout
                        // first.
                        if (delayBeforeStart) delay(restartTimeout)
                        delayBeforeStart = true
                        while (isActive) {
                            for ((panel, queue) in service.bufferedEvents) {
                                // Drops expired events, e.g. an event at 1000 ms with a 500 ms
                                // timeout goes once the clock passes 1500.
                                queue.removeIf { it.event.timeOfEventInMillis + it.timeout < System.currentTimeMillis() }
                                service.log.trace { "After cleaning buffered events by timeout for panel $panel, ${queue.size} events left" }

                                val mainChannel = service.panelStatusTracker.getMainChannel(panel)
                                // Snapshot the matches, so the queue is not changed while it is
                                // being filtered. Each leaves the queue once it is forwarded, so a
                                // failure keeps it and the rest for the restarted tracker.
                                val eventsToSend = queue.filter { it.event.eventSource == mainChannel }.toSet()
                                if (eventsToSend.isNotEmpty()) {
                                    service.log.trace { "Forward ${eventsToSend.size} buffered events for panel $panel" }
                                }
                                eventsToSend.forEach { service.saveAndForward(it.event); queue.remove(it) }
                            }
                            delay(service.bufferedEventTrackerDelay)
                        }
                        mustContinue = false
                    }.apply {
                        invokeOnCompletion { service.log.warn(it) { "Coroutine resources were suddenly released! Restarting processing..." } }
                    }
                }
                if (job.isCancelled) {
                    mustContinue = false
                }
            } catch (e: Exception) {
                // The outer loop retries after any exception, including cancellation, until its
                // own isActive turns false.
                mustContinue = true
            }
        }
    }
}
