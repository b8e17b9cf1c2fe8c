/*
 * Tracks each panel's connectivity from timestamped events arriving over the cloud and direct
 * channels, and emits communication lost and restore notifications. trackEvent creates or updates
 * a PanelStatus under a per-serial lock and sends a restore when a panel that was offline reports
 * in. A background coroutine started at construction sweeps every status each 40 seconds under the
 * same lock. The sweep sends lost events, reacts to black list changes and moves the main channel
 * away from a channel that timed out. Online state comes from PanelStatus.isOnline checked against
 * per-channel timeouts from PanelHeartBeatPeriodEvaluator.
 */
package com.dordelia.uprox.consoleunified.services.panel

import com.dordelia.uprox.consoleunified.domain.pojo.EventSource
import com.dordelia.uprox.consoleunified.domain.pojo.PanelStatus
import com.dordelia.uprox.consoleunified.services.black.list.IBlackListService
import com.dordelia.uprox.consoleunified.services.panel.communication.CommunicationEventsService
import com.dordelia.uprox.consoleunified.services.panel.heartbeat.PanelHeartBeatPeriodEvaluator
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@Service
class PanelStatusTracker(
    @Autowired(required = false)
    private val communicationEventsService: CommunicationEventsService?,
    private val panelHeartBeatPeriodEvaluator: PanelHeartBeatPeriodEvaluator,
    private val panelAccountHolder: PanelAccountHolder,
    private val blackListService: IBlackListService
) : CoroutineScope by CoroutineScope(Dispatchers.Default) {
    private val log = KotlinLogging.logger {}
    private val panelsStatus = ConcurrentHashMap<Long, PanelStatus>()
    /**
     * Locks are created on demand and never removed, so a serial keeps the same lock object for
     * its whole lifetime, even after stopTrackingStatus.
     */
    private val panelsLocks = ConcurrentHashMap<Long, ReentrantLock>()
    protected val statusCheckInterval: Duration = 40.seconds

    init {
        val restartTimeout = 10.seconds

        // The outer loop reruns the sweep whenever it fails with an ordinary exception, and the
        // restart loop ends only when the sweep leaves through isActive.
        launch {
            var delayBeforeStart = false
            var mustContinue = true
            // Restarts the status check loop after a failure until it finishes normally
            while (mustContinue) {
                try {
                    // coroutineScope waits for the child job and rethrows its failure, which lands
                    // in the Exception catch below so the while loop can start a new sweep.
                    coroutineScope {
                        launch {
                            if (delayBeforeStart) {
                                delay(restartTimeout)
                            }
                            // Set after the first start, so only restarts wait the 10 second
                            // restartTimeout.
                            delayBeforeStart = true
                            while (isActive) {
                                // The ConcurrentHashMap view is weakly consistent, so statuses
                                // added during a sweep may or may not be visited in that pass.
                                panelsStatus.values.forEach { status ->
                                    panelsLocks[status.serial]?.withLock {
                                        // Skipped when stopTrackingStatus removed it meanwhile.
                                        if (panelsStatus[status.serial] === status) checkPanelStatus(status)
                                    }
                                }
                                delay(statusCheckInterval)
                            }
                            mustContinue = false
                        }.also { job ->
                            job.invokeOnCompletion { cause ->
                                log.warn(cause) { "Recover panel status tracker from | " }
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling the tracker's scope stops it
                    // instead of being treated as a failure to recover from.
                    throw e
                } catch (e: Exception) {
                    // the cause is logged when the job completes
                }
            }
        }
    }

    private fun checkPanelStatus(panelStatus: PanelStatus) {
        // Lazy, so the account lookup runs only when a black list check is actually reached.
        val account by lazy { panelAccountHolder.getPanelAccount(panelStatus.serial) }
        // When offline, a lost event goes out once, guarded by isCommunicationTroubleSent, and not
        // at all for a blocked account.
        if (!panelConnected(panelStatus.serial)) {
            if (panelStatus.isCommunicationTroubleSent) {
                log.trace { "Communication lost already sent for panel ${panelStatus.serial}" }
                return
            }
            if (blackListService.isBlocked(account)) {
                log.trace { "Skip communication lost event, ${panelStatus.serial} is blocked" }
                return
            }
            log.trace { "Send communication lost event for panel ${panelStatus.serial}" }
            sendCommunicationLost(panelStatus)
        } else {
            // A connected but blocked panel is still reported lost, and once unblocked it gets a
            // restore if none has been sent yet.
            if (blackListService.isBlocked(account) && !panelStatus.isCommunicationTroubleSent) {
                log.trace { "Panel added to black list, send communication lost for panel ${panelStatus.serial}" }
                sendCommunicationLost(panelStatus)
            } else if (!blackListService.isBlocked(account) && !panelStatus.isCommunicationRestoreSent) {
                log.trace { "Panel removed from black list, send communication restore for panel ${panelStatus.serial}" }
                sendCommunicationRestore(panelStatus)
            }
            // Example: if the main channel is CLOUD and its timeout has passed while direct events
            // keep arriving, the main channel becomes mainChannel.opposite().
            if (!panelConnected(panelStatus, EventSource.CLOUD) && panelStatus.mainChannel == EventSource.CLOUD) {
                changeMainChannel(panelStatus)
            } else if (!panelConnected(
                    panelStatus,
                    EventSource.DIRECT
                ) && panelStatus.mainChannel == EventSource.DIRECT
            ) {
                changeMainChannel(panelStatus)
            }
        }
    }

    private fun changeMainChannel(panelStatus: PanelStatus) {
        panelStatus.mainChannel = panelStatus.mainChannel.opposite()
        log.trace { "Change main channel for panel ${panelStatus.serial}: ${panelStatus.mainChannel}" }
    }

    fun trackEvent(serial: Long, timeOfEvent: Long, eventSource: EventSource) {
        log.trace { "Track event from device: $serial, event source: $eventSource." }
        // Both maps use computeIfAbsent, so concurrent first events for one serial share a single
        // lock and a single status.
        val lock = panelsLocks.computeIfAbsent(serial) { ReentrantLock() }
        lock.withLock {
            val panelStatus = panelsStatus.computeIfAbsent(serial) {
                PanelStatus(
                    serial,
                    eventSource
                )
            }
            // Read before trackFromDestination records this event, so it tells whether the panel
            // was online before it.
            val isConnected = panelConnected(serial)
            panelStatus.trackFromDestination(eventSource, timeOfEvent)
            if (!isConnected && !panelStatus.isCommunicationRestoreSent) {
                panelRestoreConnection(serial, eventSource)
            }
        }
    }

    private fun panelRestoreConnection(serial: Long, eventSource: EventSource) {
        panelAccountHolder.getPanelAccount(serial).ifPresentOrElse({
            log.trace { "Panel $serial with account $it restore connection through channel $eventSource" }
            if (!blackListService.isBlocked(it)) {
                // The !! holds because this runs only from trackEvent, under the lock, after the
                // status was created.
                sendCommunicationRestore(panelsStatus[serial]!!)
            } else {
                log.trace { "Skip communication restore connection, $serial is blocked" }
            }
        },
            { log.warn { "Panel $serial does not have account, skip it" } })
    }

    /**
     * A panel counts as connected when either channel is within its own timeout.
     */
    fun panelConnected(serial: Long): Boolean {
        return panelConnected(serial, EventSource.CLOUD) || panelConnected(serial, EventSource.DIRECT)
    }

    fun panelConnected(serial: Long, eventSource: EventSource): Boolean {
        return panelConnected(panelsStatus[serial], eventSource)
    }

    private fun panelConnected(panelStatus: PanelStatus?, eventSource: EventSource): Boolean {
        // An untracked serial has no status and is reported as not connected on every channel.
        return panelStatus != null && panelStatus.isOnline(
            panelHeartBeatPeriodEvaluator.evaluateTimeoutForThePanelInMillis(
                panelStatus.serial,
                eventSource
            ), eventSource
        )
    }

    private fun sendCommunicationRestore(panelStatus: PanelStatus) {
        // With no CommunicationEventsService bean, nothing is published, but the flags still
        // change, so the lost and restore sequence keeps advancing.
        communicationEventsService?.panelCommunicationStart(panelStatus.serial)
        panelStatus.sendCommunicationRestore()
    }

    private fun sendCommunicationLost(panelStatus: PanelStatus) {
        communicationEventsService?.panelOffline(panelStatus.serial)
        panelStatus.sendCommunicationTrouble()
    }

    /**
     * The list is a copy, but its elements are the live PanelStatus objects, which other threads
     * keep changing.
     */
    fun getPanelStatuses(): List<PanelStatus> = panelsStatus.values.toList()

    fun getMainChannel(serial: Long): EventSource? = panelsStatus[serial]?.mainChannel

    fun stopTrackingStatus(serial: Long) {
        log.trace { "Stop tracking device $serial status" }
        // Uses the same lock so removal cannot interleave with a sweep check or trackEvent, and a
        // later event for the serial starts from a fresh status.
        val lock = panelsLocks.computeIfAbsent(serial) { ReentrantLock() }
        lock.withLock {
            panelsStatus.remove(serial)
        }
    }
}
