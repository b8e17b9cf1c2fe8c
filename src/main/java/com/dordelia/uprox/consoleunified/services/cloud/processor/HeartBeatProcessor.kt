/*
 * Turns incoming heartbeats into panel state updates and, when enabled, into generated heartbeat
 * events. Cloud events carry a comma-separated list of panel serials. These are parsed, filtered
 * through the account holder and tracked as CLOUD activity. Device P54 heartbeat messages are
 * parsed into HeartBeatData and dispatched by type to update the stored account and heartbeat
 * period. All paths except SPECIAL heartbeats end in forwardHeartbeatIfNeeded, which builds a
 * SURGARD event entity and hands it to the unifier, throttled per serial through a shared map of
 * last forwarded times guarded by a synchronized method.
 */
package com.dordelia.uprox.consoleunified.services.cloud.processor

import com.dordelia.uprox.consoleunified.domain.dto.Event
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity
import com.dordelia.uprox.consoleunified.domain.p54.HeartBeatData
import com.dordelia.uprox.consoleunified.domain.p54.HeartBeatType
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648
import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource
import com.dordelia.uprox.consoleunified.domain.pojo.EventType
import com.dordelia.uprox.consoleunified.services.black.list.IBlackListService
import com.dordelia.uprox.consoleunified.services.panel.PanelAccountHolder
import com.dordelia.uprox.consoleunified.services.panel.PanelStatusTracker
import com.dordelia.uprox.consoleunified.services.panel.heartbeat.PanelHeartBeatPeriodEvaluator
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService
import com.dordelia.uprox.consoleunified.utils.BytesOperations
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class HeartBeatProcessor(
    private val panelStatusTracker: PanelStatusTracker,
    private val panelAccountHolder: PanelAccountHolder,
    private val eventUnifierService: EventUnifierService,
    private val panelHeartBeatPeriodEvaluator: PanelHeartBeatPeriodEvaluator,
    private val blackListService: IBlackListService,
    @param:Value("\${heartbeat.device.generate.period}") private val heartbeatGenerationPeriodSeconds: Long,
    @param:Value("\${heartbeat.device.generate}") private val heartbeatGenerationOn: Boolean
) {

    private val log = KotlinLogging.logger {}

    /**
     * Maps panel serial to the epoch milliseconds of the last generated heartbeat. It is written
     * only after saveAndForward returns, so a panel without an account never gets an entry.
     */
    private val lastForwardedHeartbeatBySerial = ConcurrentHashMap<Long, Long>()

    fun processCloudHeartbeat(event: Event) {
        if (event.target == null) {
            log.error { "Non valid heartbeat event $event" }
            return
        }
        // Invalid tokens are logged and dropped rather than failing the whole event, so "12,x,34"
        // yields serials 12 and 34.
        val panelSerials = event.target.split(',')
            .mapNotNull {
                val result = it.toLongOrNull()
                if (result == null) {
                    log.error { "Can't process device serial $it" }
                }
                result
            }
        val panelsWithAccount = panelAccountHolder.checkAndUpdatePanelsAccountsFromCloud(panelSerials)
        panelsWithAccount.forEach {
            panelStatusTracker.trackEvent(it, event.timestamp, EventSource.CLOUD)
            // The cloud event's own timestamp, not the current clock, drives both status tracking
            // and throttling.
            forwardHeartbeatIfNeeded(it, event.timestamp)
        }
    }

    fun processDeviceHeartbeat(messageP54: MessageP54) {
        val info = messageP54.messageP54Information
        // Callers must route only heartbeat commands here; any other command throws.
        if (info.command != CommandsM8648.CMD_HEARTBEAT) {
            throw IllegalArgumentException("Can't process messageP54Information that is not HEARTBEAT in this method")
        }
        val heartBeat = HeartBeatData(info.info, info.usn, info.deviceType)
        log.trace {
            "Received heartbeat ${BytesOperations.bytesToHex(info.info)}, after parsing: $heartBeat"
        }
        // SPECIAL heartbeats neither update stored state nor generate events.
        when (heartBeat.type) {
            HeartBeatType.UNKNOWN -> processUnknownHeartBeat(heartBeat)
            HeartBeatType.SPECIAL -> log.trace { "It is special heartbeat from panel ${info.usn} and we will ignore it" }
            HeartBeatType.WITHOUT_ACCOUNT -> processWithoutAccount(heartBeat)
            HeartBeatType.WITH_TWO_BYTE_ACCOUNT, HeartBeatType.WITH_FOR_BYTE_ACCOUNT -> processWithAccount(heartBeat)
        }
    }

    /**
     * Synchronized so the read, check and write on lastForwardedHeartbeatBySerial happen as one
     * step across cloud and device callers, keeping two events for one panel out of the same
     * period.
     */
    @Synchronized
    private fun forwardHeartbeatIfNeeded(panelSerial: Long, timeOfEvent: Long) {
        if (!heartbeatGenerationOn) {
            return
        }
        val account = panelAccountHolder.getPanelAccount(panelSerial)
        if (blackListService.isBlocked(account)) {
            return
        }
        // at most one generated heartbeat per panel within the configured period
        if ((lastForwardedHeartbeatBySerial[panelSerial] ?: 0L) + heartbeatGenerationPeriodSeconds * 1000 > timeOfEvent) {
            return
        }
        // No event is built and the map is not updated when the panel has no known account.
        account.ifPresent {
            val entity = EventEntity()
            entity.device = panelSerial
            entity.account = it
            entity.contactIdType = ContactIDType.HEARTBEAT
            entity.type = EventType.SURGARD
            entity.timeOfEvent = Instant.ofEpochMilli(timeOfEvent)
                .atZone(ZoneId.of("UTC")).toLocalDateTime()
            eventUnifierService.saveAndForward(entity)
            lastForwardedHeartbeatBySerial[panelSerial] = timeOfEvent
        }
    }

    private fun processWithAccount(heartBeat: HeartBeatData) {
        log.trace { "Received heartbeat with  account ${heartBeat.account} from panel ${heartBeat.usn}" }
        if (heartBeat.account.isNullOrEmpty()) {
            log.error { "Account can't empty $heartBeat" }
            return
        }
        // The account is stored first so that the following forwardHeartbeatIfNeeded call can look
        // it up.
        panelAccountHolder.putPanelAccountInformation(heartBeat.usn, heartBeat.account)
        processHeartBeatTimeout(heartBeat)
        // Device heartbeats carry no event timestamp here, so the current clock is used for
        // throttling.
        forwardHeartbeatIfNeeded(heartBeat.usn, Instant.now().toEpochMilli())
    }

    private fun processWithoutAccount(heartBeat: HeartBeatData) {
        log.trace {
            "It is old heartbeat from device ${heartBeat.usn} without account, byte with timeout ${heartBeat.heartBeatPeriod}"
        }
        // When no account is stored yet, the holder is asked to obtain it from EEPROM; the return
        // value is not used here.
        if (panelAccountHolder.getPanelAccount(heartBeat.usn).isEmpty) {
            panelAccountHolder.getAccountFromEEPROM(heartBeat.usn)
        }
        processHeartBeatTimeout(heartBeat)
        forwardHeartbeatIfNeeded(heartBeat.usn, Instant.now().toEpochMilli())
    }

    private fun processUnknownHeartBeat(heartBeat: HeartBeatData) {
        log.trace {
            "It is some unknown heartbeat without any information from device ${heartBeat.usn} "
        }
        if (panelAccountHolder.getPanelAccount(heartBeat.usn).isEmpty) {
            panelAccountHolder.getAccountFromEEPROM(heartBeat.usn)
        }
        forwardHeartbeatIfNeeded(heartBeat.usn, Instant.now().toEpochMilli())
    }

    private fun processHeartBeatTimeout(data: HeartBeatData) {
        var timeout = data.heartBeatPeriod
        // A zero period is treated as not reported and leaves the stored period untouched.
        if (timeout == 0) {
            return
        }
        // devices other than MAKS PRO report the period in seconds; round up to minutes
        if (DeviceType.TYPE_MAKS_PRO != data.deviceType) {
            // For example, 90 seconds becomes ceil(1.5) = 2 minutes, while MAKS PRO values are
            // stored unchanged.
            timeout = ceil(timeout / 60.0).toInt()
        }
        panelHeartBeatPeriodEvaluator.putHeartBeatPeriodInMinutes(data.usn, timeout)
        log.trace {
            "Heartbeat period for panel: ${data.usn} is $timeout, device type is ${data.deviceType}"
        }
    }
}
