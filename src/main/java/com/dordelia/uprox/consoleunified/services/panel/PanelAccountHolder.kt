/*
 * Keeps an in-memory two-way mapping between panel serial numbers and normalized account strings,
 * plus a table of accounts claimed by several panels. Every new pair goes through
 * putPanelAccountInformation, whether it comes from a direct call, a bulk cloud lookup or a
 * background EEPROM read through the back-commands service. When a second panel claims a mapped
 * account, the account moves to the duplicate table, is blocked in the blacklist and triggers a
 * generated sabotage event. When a panel later reports another account or is deleted, its serial
 * leaves the set, and once one serial remains the account is mapped and unblocked again.
 * setBackCommandsService must be called before getAccountFromEEPROM because that field is
 * lateinit.
 */
package com.dordelia.uprox.consoleunified.services.panel

import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap
import com.google.common.collect.Maps
import com.dordelia.uprox.consoleunified.domain.dto.PanelAccountDuplicationDto
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity
import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource
import com.dordelia.uprox.consoleunified.services.black.list.BlackListServiceImpl
import com.dordelia.uprox.consoleunified.services.cloud.integration.server.IIntegrationServerService
import com.dordelia.uprox.consoleunified.services.network.backcommands.BackCommandsServiceImpl
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService
import com.dordelia.uprox.consoleunified.services.utility.getCurrentDateTime
import com.dordelia.uprox.consoleunified.utils.Utils

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

@Service
class PanelAccountHolder(
    private val integrationServerService: IIntegrationServerService,
    private val blackListServiceImpl: BlackListServiceImpl,
    @Lazy private val unifierService: EventUnifierService,
) {

    private lateinit var backCommandsService: BackCommandsServiceImpl
    private val serialByAccount: BiMap<String, Long> = Maps.synchronizedBiMap(HashBiMap.create())
    /**
     * Sets are immutable and replaced whole on every change, so concurrent readers never see a
     * half-updated set.
     */
    private val duplicateAccounts = ConcurrentHashMap<String, Set<Long>>() // if there more than 1 same accounts
    private val logger = KotlinLogging.logger {}

    @Synchronized
    fun putPanelAccountInformation(serial: Long, account: String) {
        val trimmedAccount = normalize(account)
        // Returns early when the pair is already recorded, so repeated reports from the same panel
        // raise no further sabotage events.
        if (serialByAccount[trimmedAccount] == serial || duplicateAccounts[trimmedAccount]?.contains(serial) == true) return
        checkThatSomeDuplicationResolved(serial, account)
        // A conflict exists when another serial already holds this account singly or the account
        // is already duplicated.
        if (serialByAccount.containsKey(trimmedAccount) || duplicateAccounts.containsKey(trimmedAccount)) {
            conflictResolution(serial, trimmedAccount)
        } else {
            savePanelInformation(serial, trimmedAccount)
        }
    }

    @Synchronized
    private fun conflictResolution(serial: Long, newAccount: String) {
        // The account is already duplicated, so the serial is added: {101, 102} plus 103 gives
        // {101, 102, 103}.
        duplicateAccounts[newAccount]?.let {
            val newSet = it + serial
            duplicateAccounts[newAccount] = newSet
            logger.trace { "SABOTAGE. Panels ${newSet.joinToString()} with the same account $newAccount" }
        }
        // First conflict: if "ab12" maps to 101 and 102 arrives, the single entry is dropped,
        // duplicates gets {102, 101} and "ab12" is blocked.
        serialByAccount[newAccount]?.let {
            val oldSerial = it
            logger.trace { "SABOTAGE. Two panels: $serial and $oldSerial with the same account $newAccount" }
            serialByAccount.remove(newAccount)
            duplicateAccounts[newAccount] = setOf(serial, oldSerial)
            blackListServiceImpl.blockAccount(newAccount)
        }
        // Drops any single mapping this serial still held under another account, so the serial is
        // now reachable only through its duplicate set.
        serialByAccount.inverse()[serial]?.let { serialByAccount.remove(it) }
        // An event is forwarded on every conflict, including each further panel joining an already
        // duplicated account.
        unifierService.saveAndForward(getSabotageEvent(serial, newAccount))
    }

    private fun savePanelInformation(serial: Long, account: String) {
        logger.trace { "Save information about panel $serial, account: $account" }
        // forcePut replaces any earlier account bound to this serial instead of failing on the
        // repeated value.
        serialByAccount.forcePut(account, serial)
    }

    /**
     * if we know now that this device has another new account
     */
    private fun checkThatSomeDuplicationResolved(serial: Long, newAccount: String) {
        // The return leaves the whole function, so only the first duplicate set containing the
        // serial is changed.
        duplicateAccounts.forEach { (account, listOfSerials) ->
            if (listOfSerials.contains(serial) && account != newAccount) {
                logger.trace { "Resolved duplication for $serial, old account $account, new account $newAccount" }
                duplicateAccounts[account] = listOfSerials - serial
                checkThatOnlyOneDuplicateLeft(account)
                return
            }
        }
    }

    private fun checkThatOnlyOneDuplicateLeft(account: String) {
        duplicateAccounts[account]?.let {
            // Only a set reduced to one serial is resolved: {101, 102} minus 102 leaves {101}, so
            // 101 gets the account back, it is unblocked and its duplicate entry is removed.
            if (it.size != 1) return
            val serial = it.first()
            logger.trace { "Resolved duplication of account $account for $serial" }
            serialByAccount[account] = serial
            blackListServiceImpl.unBlockAccount(account)
            duplicateAccounts.remove(account)
        }
    }

    /**
     * Falls back to the duplicate table, so a serial in conflict still reports its account.
     */
    fun getPanelAccount(serial: Long): Optional<String> {
        val account = serialByAccount.inverse()[serial]
            ?: duplicateAccounts.entries.firstOrNull { it.value.contains(serial) }?.key
        return Optional.ofNullable(account)
    }

    fun getPanelByAccount(account: String): Optional<Long> {
        // Looks only at single mappings, so a duplicated account yields an empty result.
        return Optional.ofNullable(serialByAccount[normalize(account)])
    }

    fun setBackCommandsService(backCommandsServiceImpl: BackCommandsServiceImpl) {
        backCommandsService = backCommandsServiceImpl
    }

    fun getAccountDuplicationSerials() = duplicateAccounts.map { PanelAccountDuplicationDto(it) }

    fun deleteDeviceInfo(serial: Long) {
        if (serialByAccount.containsValue(serial)) {
            logger.trace { "Delete panel info $serial" }
            serialByAccount.inverse()[serial]?.let { serialByAccount.remove(it) }
        }
        // Removing a serial from a pair restores the other panel's mapping through
        // checkThatOnlyOneDuplicateLeft.
        duplicateAccounts.forEach { (account, listOfSerials) ->
            if (listOfSerials.contains(serial)) {
                duplicateAccounts[account] = listOfSerials - serial
                checkThatOnlyOneDuplicateLeft(account)
                return
            }
        }
    }

    fun getAccountFromEEPROM(serial: Long) {
        // The device read runs on a new thread so the caller is not blocked; a null account is
        // ignored and any failure is only logged.
        Thread {
            try {
                val account = backCommandsService.getAccountFromEEPROM(serial)
                logger.trace { "Get account $account from EEPROM $serial" }
                if (account != null) putPanelAccountInformation(serial, account)
            } catch (e: Exception) {
                logger.error(e) { "getAccountFromEEPROM $serial failed | " }
            }
        }.start()
    }

    fun checkAndUpdatePanelsAccountsFromCloud(serials: List<Long>): Set<Long> {
        // A serial counts as known if it is mapped singly or sits in any duplicate set; only the
        // rest are requested from the cloud.
        val unknownSerials = serials.filter {
            !serialByAccount.containsValue(it) && duplicateAccounts.filterValues { serials -> serials.contains(it) }.isEmpty()
        }
        val knownSerials = (serials - unknownSerials.toSet()).toMutableSet()

        if (unknownSerials.isNotEmpty()) {
            try {
                logger.trace { "Get panels accounts from cloud ${unknownSerials.joinToString()}" }
                // Null or zero accounts are skipped, and those serials stay out of the returned
                // set.
                integrationServerService.getPanelsAccounts(unknownSerials).filterValues { account ->
                    account != null && account != 0L
                }.forEach { (serial, signed) ->
                    val account = Utils.convertAccount(signed)
                    putPanelAccountInformation(serial, account)
                    knownSerials.add(serial)
                }
            } catch (e: IntegrationServerError) {
                logger.trace(e) { "checkAndUpdatePanelsAccountFromCloud failed | " }
            }
        }

        return knownSerials
    }

    /**
     * Makes keys insensitive to case and surrounding whitespace, so " AB12 " and "ab12" are the
     * same account.
     */
    private fun normalize(account: String) = account.trim().lowercase()

    /**
     * Builds a Contact ID event for the serial and account, stamped with the current time and
     * marked as generated rather than received.
     */
    private fun getSabotageEvent(serial: Long, account: String): EventEntity {
        val eventDTO = EventDTO(
            serial,
            account,
            "P",
            "615",
            "000",
            "00",
            ContactIDType.EVENT,
            getCurrentDateTime(),
            null
        )
        return EventEntity.of(eventDTO, EventSource.GENERATED)
    }
}
