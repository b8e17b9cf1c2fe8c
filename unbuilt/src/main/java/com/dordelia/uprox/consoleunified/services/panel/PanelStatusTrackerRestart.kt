package com.dordelia.uprox.consoleunified.services.panel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Keeps restarting the tracking jobs until the scope ends or the last run was cancelled;
// every run after the first waits restartTimeout before starting.
suspend fun CoroutineScope.restartTrackingWhileActive(
    restartTimeout : Long,
    tracker : PanelStatusTracker)
{
    var mustContinue = true
    var delayBeforeStart = false
    while (isActive && mustContinue) {
        try {
            // coroutineScope returns only after both launched jobs end, and its value is the
            // second launched job.
            val job = coroutineScope {
                if (delayBeforeStart) {
                    delay(restartTimeout)
                }
                // Set before launching, so every later run, even after a failure, waits
                // restartTimeout first.
                delayBeforeStart = true
                launch { tracker.trackPeriodicHeartbeatMonitoring() }
                launch { tracker.trackPcpDisconnectAndConnectEventsAndHandleClearHeartbeatTrackerList() }
            }
            if (job.isCancelled) {
                mustContinue = false
            }
        }
        catch (_ : Exception) {
            // A failing job ends the scope with its exception; the loop retries.
            mustContinue = true
        }
    }
}
