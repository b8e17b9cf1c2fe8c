/*
 * Filters, deduplicates and routes incoming cloud events. process drops events that have no code
 * or whose timestamp lies outside a configured window around the current time. It then takes a
 * lock per device and code, so that the duplicate check, the handling and the cache insert run as
 * one step for matching events. Codes 11000–19999 and 21005 go through processAndForward, which
 * resolves an account, reports the event to the panel tracker, checks the block list and hands the
 * parsed entity to the unifier. A few other codes are passed to other services, and a cache that
 * expires entries after the same number of minutes remembers which events were handled.
 */
package com.dordelia.uprox.consoleunified.services.cloud.processor

import com.google.common.cache.CacheBuilder
import com.dordelia.uprox.consoleunified.domain.dto.Event
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity
import com.dordelia.uprox.consoleunified.domain.exceptions.EventConverterException
import com.dordelia.uprox.consoleunified.domain.pojo.EventExtra
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource
import com.dordelia.uprox.consoleunified.domain.pojo.EventType
import com.dordelia.uprox.consoleunified.services.black.list.IBlackListService
import com.dordelia.uprox.consoleunified.services.cloud.integration.server.IIntegrationServerService
import com.dordelia.uprox.consoleunified.services.panel.PanelStatusTracker
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService
import com.dordelia.uprox.consoleunified.services.utility.decodeContactId
import com.dordelia.uprox.consoleunified.services.utility.getCurrentDateTime

import io.github.oshai.kotlinlogging.KotlinLogging

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import org.springframework.beans.factory.annotation.Value
import org.springframework.lang.NonNull
import org.springframework.stereotype.Service

@Service
class CloudEventProcessor(
    private val eventService: EventService,
    private val panelStatusTracker: PanelStatusTracker,
    private val blackListService: IBlackListService,
    private val eventUnifierService: EventUnifierService,
    private val heartBeatProcessor: HeartBeatProcessor,
    private val systemEventProcessor: SystemEventProcessorImpl,
    private val integrationServerService: IIntegrationServerService,
    @Value("\${cloud.event.valid.time.window.minutes}") eventValidTimeWindowMinutes: Long,
) {
    private val log = KotlinLogging.logger {}

    /**
     * Window converted to milliseconds; for example 5 minutes gives 300000 ms.
     */
    private val eventValidTimeWindowMilliseconds = eventValidTimeWindowMinutes * 60 * 1000

    /**
     * Holds one lock per device and code pair, created on first use by computeIfAbsent and reused
     * after that.
     */
    private val eventLocks: ConcurrentHashMap<EventLock, ReentrantLock> = ConcurrentHashMap()

    /**
     * A duplicate is recognised only while its entry lives, that is, until the configured minutes
     * have passed since it was put.
     */
    private val deduplicateCache = CacheBuilder.newBuilder()
        .expireAfterWrite(eventValidTimeWindowMinutes, TimeUnit.MINUTES)
        .build<EventKey, Event>()

    fun process(event: Event) {
        // Rejected before locking, because both the lock key and the routing depend on the code.
        if (event.code == null) {
            log.error { "Received event with empty code : ${event.code}" }
            return
        }
        if (!validTimeWindow(event.timestamp)) {
            log.trace { "Received event with wrong timestamp. Skip it $event" }
            return
        }
        // A null device maps to 0, so all events without a device that share a code also share one
        // lock.
        val lock = EventLock(event.device ?: 0, event.code ?: 0)
        val lockEdit = eventLocks.computeIfAbsent(lock) { ReentrantLock() }
        // Locking before isDuplicate stops two threads with the same event from both passing the
        // check before either one writes the cache.
        lockEdit.lock()

        try {

            // Returning here still runs the finally block, so the lock is released.
            if (isDuplicate(event)) return

            // The !! holds because a null code was rejected above.
            when (event.code!!) {
                // extended cloud events
                in 11000 until 20000 -> {
                    processAndForward(event, ::extendedEventParser)
                }

                21005 -> {
                    processAndForward(event, ::contactIdParser)
                }

                21013 -> {
                    heartBeatProcessor.processCloudHeartbeat(event)
                }

                20034 -> {
                    systemEventProcessor.deviceAccountChange(event)
                }

                20017, 20070, 20111 -> {
                    systemEventProcessor.deviceDeletedFromAlarmStation(event)
                }

                20291 -> {
                    integrationServerService.disarmPermissionReceived()
                }

                20292 -> {
                    integrationServerService.revokeDisarmPermission()
                }

                else -> {
                    log.trace { "Received wrong event: $event" }
                }
            }
            // Reached after every branch, including unknown codes, so those are remembered too. If
            // a handler throws, the put is skipped and a redelivery is not treated as a duplicate.
            deduplicateCache.put(EventKey(event), event)
        } finally {
            lockEdit.unlock()
        }
    }

    private fun processAndForward(event: Event, parser: (Event, String) -> EventEntity?) {
        log.trace { "Process cloud event $event" }
        if (event.device == null) return
        // These checks apply only to contact-id events: infoValue 13001 is skipped, and a null or
        // empty info text is rejected.
        if (event.code == 21005) {
            if (event.infoValue == 13001L) {
                log.trace { "Skip air alarm event" }
                return
            }
            if (event.info.isNullOrEmpty()) {
                log.error { "Not valid event: $event. Skip it." }
                return
            }
        }
        val account = eventService.formEventAccount(event.device, event.deviceAccount)
        if (account == null) {
            log.error { "Cant find account for event from device: ${event.device}. Skip event: $event" }
            return
        }
        // Runs before the block-list check, so events from blocked accounts still reach the
        // tracker.
        panelStatusTracker.trackEvent(event.device!!, event.timestamp, EventSource.CLOUD)

        if (blackListService.isBlocked(account)) {
            log.trace { "Account $account is blocked, skip event " }
            return
        }
        // A null result from the parser, such as a failed conversion, ends processing without
        // forwarding.
        parser(event, account)?.let { eventUnifierService.processEventEntity(it) }
    }

    /**
     * Decodes the info text with the event time, device, account and extras into a DTO, then wraps
     * it as a cloud entity. Scope 0 marks the entity ONLY_FOR_TRANSLATE. A conversion error is
     * logged and gives null.
     */
    fun contactIdParser(event: Event, account: String): EventEntity? {
        return try {
            val info = event.info
            val time = formMessageTime(event.timestamp)
            val dto = decodeContactId(
                info,
                time,
                event.device!!,
                account,
                EventExtra.buildFromMap(event.extra)
            )
            val eventEntity = EventEntity.of(dto, EventSource.CLOUD)
            if (event.scope != null && (event.scope == 0)) eventEntity.type = EventType.ONLY_FOR_TRANSLATE
            eventEntity.target = event.target
            log.trace { "Event after processing: $eventEntity" }
            eventEntity
        } catch (e: EventConverterException) {
            log.error { "Cant convert contact id SURGARD to DTO from device: ${event.device}. Skip event: $event" }
            null
        }
    }

    /**
     * Epoch milliseconds are read as UTC; for example 0 becomes 1970-01-01T00:00. A null timestamp
     * falls back to getCurrentDateTime.
     */
    private fun formMessageTime(timestamp: Long?) = if (timestamp != null) {
        Instant.ofEpochMilli(timestamp).atZone(ZoneId.of("UTC")).toLocalDateTime()
    } else {
        getCurrentDateTime()
    }

    fun extendedEventParser(event: Event, account: String) = EventEntity.of(event, account)

    private fun isDuplicate(@NonNull event: Event): Boolean {
        val dedupKey = EventKey(event)
        // Only presence matters; the stored event is used just for the log message.
        if (deduplicateCache.getIfPresent(dedupKey) != null) {
            log.trace { "Found duplicate: ${deduplicateCache.getIfPresent(dedupKey)}" }
            return true
        }
        return false
    }

    private fun validTimeWindow(timestamp: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        // Both ends are inclusive. With a 300000 ms window and a current time of 1000000,
        // timestamps 700000 through 1300000 pass.
        return timestamp in currentTime - eventValidTimeWindowMilliseconds..currentTime + eventValidTimeWindowMilliseconds
    }

    /**
     * Deduplication identity. Null fields become 0, and initiator, target and info are compared
     * through their hash codes rather than their full values.
     */
    private data class EventKey(
        val timestamp: Long,
        val code: Int,
        val device: Long,
        val deviceAccount: Long,
        val initiatorHash: Int,
        val initiatorIndex: Int,
        val targetHash: Int,
        val targetIndex: Int,
        val infoHash: Int,
        val infoValue: Long,
    ) {
        constructor(event: Event) : this(
            timestamp = event.timestamp ?: 0,
            code = event.code ?: 0,
            device = event.device ?: 0,
            deviceAccount = event.deviceAccount ?: 0,
            initiatorHash = event.initiator?.hashCode() ?: 0,
            initiatorIndex = event.initiatorIndex ?: 0,
            targetHash = event.target?.hashCode() ?: 0,
            targetIndex = event.targetIndex ?: 0,
            infoHash = event.info?.hashCode() ?: 0,
            infoValue = event.infoValue ?: 0
        )
    }

    /**
     * A data class, so equal device and code give an equal key and map to the same lock.
     */
    private data class EventLock(
        private val device: Long,
        private val code: Int,
    )
}
