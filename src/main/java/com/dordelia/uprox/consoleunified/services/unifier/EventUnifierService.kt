/*
 * Routes each incoming panel event by channel. Extended events are only stored. Events whose
 * target mentions a picture set also produce a stored extended photo event. Direct-channel panic
 * alarms wait briefly for a cloud copy carrying coordinates. Events from the device's main channel
 * are saved and forwarded, and all others are queued in bufferedEvents with a timeout.
 * bufferedEvents is shared by the panic waiters and the loop launched in init, and
 * panicAlarmDeviceLocks keeps those waiters from claiming the same cloud event twice.
 */
package com.dordelia.uprox.consoleunified.services.unifier

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource
import com.dordelia.uprox.consoleunified.domain.pojo.EventType
import com.dordelia.uprox.consoleunified.repositories.EventRepository
import com.dordelia.uprox.consoleunified.services.forwarder.IForwarderService
import com.dordelia.uprox.consoleunified.services.panel.PanelStatusTracker
import com.dordelia.uprox.consoleunified.services.panel.heartbeat.PanelHeartBeatPeriodEvaluator
import com.dordelia.uprox.consoleunified.services.pictures.IPicturesForwardingService
import io.github.oshai.kotlinlogging.KotlinLogging
import jakarta.annotation.PreDestroy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.springframework.lang.NonNull
import org.springframework.stereotype.Service

@Service
class EventUnifierService(
    private val eventRepository: EventRepository,
    private val forwarderService: IForwarderService,
    private val picturesForwardingService: IPicturesForwardingService,
    internal val panelStatusTracker: PanelStatusTracker,
    private val panelHeartBeatPeriodEvaluator: PanelHeartBeatPeriodEvaluator
) : CoroutineScope by CoroutineScope(Dispatchers.Default) {

    internal val log = KotlinLogging.logger {}

    companion object {
        /**
         * Added to the heartbeat-based timeout of every buffered event, so a buffered event gets
         * at least one extra minute.
         */
        private const val EXTRA_DEFERRED_EVENT_TIMEOUT_MILLIS = 60 * 1000L
    }

    /**
     * timeout is the millisecond value computed in addToBufferedQueue, not a clock timestamp.
     */
    data class BufferedEvent(val timeout: Long, val event: EventEntity)

    /**
     * Keyed by device; each device gets its own queue, kept in arrival order.
     */
    internal val bufferedEvents = ConcurrentHashMap<Long, ConcurrentLinkedQueue<BufferedEvent>>()
    internal val bufferedEventTrackerDelay = 30.seconds

    private val panicAlarmCodes = listOf("E120", "E121", "E122", "E123")

    /**
     * A direct panic alarm polls for up to this long, every tenth of it (500 ms), so it checks
     * about ten times.
     */
    protected val panicEventLocationAwaitTimeout = 5.seconds
    /**
     * One lock per device, created on first use and kept afterwards.
     */
    private val panicAlarmDeviceLocks = ConcurrentHashMap<Long, ReentrantLock>()

    init {
        val restartTimeout = 10.seconds
        // Tracker of buffered events, restarted after a failure
        launch { with(EventUnifierRestartLoop(restartTimeout, this@EventUnifierService)) { runLoop() } }
    }

    fun processEventEntity(event: EventEntity) {
        log.trace { "Unifying $event" }
        when {
            EventType.EXTENDED == event.type -> {
                log.trace { "Event $event is extended, only save it" }
                eventRepository.save(event)
                return
            }

            // The event is not returned here: after the photo copy is stored, the original, with
            // its target cleared, still goes through the routing below.
            event.target?.contains("pictureSetUUID") == true -> {
                processEventWithPhoto(event)
            }
        }

        // Panic handling applies only when the device's main channel is DIRECT; otherwise panic
        // events follow the normal main-channel rule.
        if (isPanicAlarm(event)
            && panelStatusTracker.getMainChannel(event.device) == EventSource.DIRECT
        ) {
            processPanicAlarmEvent(event)
            return
        }

        if (panelStatusTracker.getMainChannel(event.device) == event.eventSource) {
            saveAndForward(event)
        } else {
            addToBufferedQueue(event)
        }
    }

    private fun isPanicAlarm(eventEntity: EventEntity) =
        panicAlarmCodes.contains(eventEntity.q + eventEntity.eventCode)

    private fun processEventWithPhoto(@NonNull eventEntity: EventEntity) {
        log.trace { "Event with photo received. $eventEntity" }
        // The clone is taken before target is cleared, so the pictures service still receives the
        // picture-set target.
        picturesForwardingService.putEventForProcessing(eventEntity.clone())
        val photoEvent = eventEntity.clone()
        photoEvent.code = 21027
        photoEvent.type = EventType.EXTENDED
        photoEvent.eventSource = EventSource.CLOUD
        photoEvent.contactIdType = ContactIDType.EVENT
        // Clearing the target here affects only the original, which is forwarded afterwards
        // without it.
        eventEntity.target = null
        eventRepository.save(photoEvent)
    }

    private fun processPanicAlarmEvent(eventEntity: EventEntity) {
        if (eventEntity.eventSource == EventSource.DIRECT) {
            log.trace { "Waiting for cloud event with coordinates for event $eventEntity" }
            // Wait a limited time for the cloud copy of the panic event carrying the coordinates
            launch {
                val timeout = System.currentTimeMillis() + panicEventLocationAwaitTimeout.inWholeMilliseconds
                while (isActive && System.currentTimeMillis() < timeout) {
                    // If the main channel has moved off DIRECT, polling stops and the event falls
                    // through to be buffered below.
                    if (panelStatusTracker.getMainChannel(eventEntity.device) != EventSource.DIRECT) break
                    // The find-and-remove runs under the device lock, so two waiting direct alarms
                    // cannot both take the same buffered cloud event.
                    panicAlarmDeviceLocks.computeIfAbsent(eventEntity.device) { ReentrantLock() }.withLock {
                        val bufferedCloudEvent = getFirstCloudPanicEvent(bufferedEvents, eventEntity.device)
                        if (bufferedCloudEvent != null) {
                            log.trace { "Find cloud panic with coordinates ${bufferedCloudEvent.event.extra} for event $eventEntity" }
                            // The direct event keeps its own data but takes the extra field,
                            // holding the coordinates, from the cloud copy, which is then removed
                            // from the queue.
                            eventEntity.extra = bufferedCloudEvent.event.extra
                            saveAndForward(eventEntity)
                            bufferedEvents[eventEntity.device]?.remove(bufferedCloudEvent)
                            return@launch
                        }
                    }
                    delay(panicEventLocationAwaitTimeout / 10)
                }
                log.trace { "Can't found coordinate for event $eventEntity" }
                // When the wait times out, the main channel is checked again, because it may have
                // changed during the wait.
                if (panelStatusTracker.getMainChannel(eventEntity.device) == EventSource.DIRECT) {
                    saveAndForward(eventEntity)
                } else {
                    addToBufferedQueue(eventEntity)
                }
            }
        } else {
            // A cloud panic alarm is buffered so that a waiting direct alarm can find it.
            addToBufferedQueue(eventEntity)
        }
    }

    private fun getFirstCloudPanicEvent(
        map: ConcurrentHashMap<Long, ConcurrentLinkedQueue<BufferedEvent>>,
        serial: Long
    ): BufferedEvent? {
        // Returns the earliest matching event in queue order, or null if the device has no queue.
        map[serial]?.forEach {
            if (isPanicAlarm(it.event) && it.event.eventSource == EventSource.CLOUD) {
                return it
            }
        }
        return null
    }

    fun saveAndForward(event: EventEntity) {
        // A failed save is only logged, and the event is still forwarded.
        try {
            eventRepository.save(event)
        } catch (ex: Exception) {
            log.error(ex) { "Error occurred during saving event $event | " }
        }
        log.trace { "Forward event $event" }
        forwarderService.forwardEvent(event.getEventDTO())
    }

    private fun addToBufferedQueue(eventEntity: EventEntity) {
        // The heartbeat period is taken for the opposite channel of the event's source. For
        // example, an evaluator result of 30000 ms gives a timeout of 90000 ms.
        val timeout = panelHeartBeatPeriodEvaluator.evaluateTimeoutForThePanelInMillis(
            eventEntity.device,
            eventEntity.eventSource.opposite()
        ) + EXTRA_DEFERRED_EVENT_TIMEOUT_MILLIS
        log.trace { "Event source not main channel, place to buffered queue with timeout $timeout ms event :$eventEntity" }
        bufferedEvents.computeIfAbsent(eventEntity.device) {
            ConcurrentLinkedQueue()
        }.add(BufferedEvent(timeout, eventEntity))
    }

    @PreDestroy
    fun destroy() {
        // Cancelling the scope stops the loop launched in init and any panic alarms still waiting.
        this.cancel("Application going shut down")
    }

}
