/*
 * Serves panel information under /api/info: a status list for every tracked panel, removal of one
 * panel's stored info by serial, and the list of panels whose accounts are duplicated. The status
 * list takes the tracker's panel statuses and gives each one its account from the account holder,
 * a blocked flag from the black list service, and connection flags from the tracker. Deletion
 * stops status tracking first and then drops the holder's device info for that serial.
 */
package com.dordelia.uprox.consoleunified.rest

import com.dordelia.uprox.consoleunified.domain.dto.PanelAccountDuplicationDto
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource
import com.dordelia.uprox.consoleunified.domain.pojo.PanelStatus
import com.dordelia.uprox.consoleunified.rest.model.CustomResponse
import com.dordelia.uprox.consoleunified.services.account.AccountPrefixProcessor
import com.dordelia.uprox.consoleunified.services.black.list.BlackListServiceImpl
import com.dordelia.uprox.consoleunified.services.panel.PanelAccountHolder
import com.dordelia.uprox.consoleunified.services.panel.PanelStatusTracker

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.security.SecurityRequirement
import io.swagger.v3.oas.annotations.tags.Tag

import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/info")
@Tag(name = "panels_info")
class InfoApiController(
    private val panelAccountHolder: PanelAccountHolder,
    private val panelStatusTracker: PanelStatusTracker,
    private val accountPrefixProcessor: AccountPrefixProcessor,
    private val blackListService: BlackListServiceImpl,
) {

    private val logger: KLogger = KotlinLogging.logger {}

    @CrossOrigin(methods = [RequestMethod.GET])
    @GetMapping("/status")
    @Operation(summary = "Get panels that work with server and status", security = [SecurityRequirement(name = "ApiKeyAuth")])
    fun getPanelsWithStatus(): CustomResponse<List<Map<String, Any?>>> {
        logger.trace { "Get panels that work" }
        // Each status is looked up again in the holder, tracker and black list, so every field
        // reflects those services at the moment of the call.
        val result = convert(panelStatusTracker.getPanelStatuses())
        logger.trace { "Result of get panels work: $result" }
        return CustomResponse(result)
    }

    @CrossOrigin(methods = [RequestMethod.DELETE])
    @DeleteMapping("/{serial}")
    @Operation(summary = "Remove panel info", security = [SecurityRequirement(name = "ApiKeyAuth")])
    fun deletePanelInfo(@PathVariable serial: Long): CustomResponse<Boolean> {
        logger.trace { "Remove panel info $serial" }
        // Returns true whenever both calls finish without throwing, since neither result is
        // checked.
        panelStatusTracker.stopTrackingStatus(serial)
        panelAccountHolder.deleteDeviceInfo(serial)
        return CustomResponse(true)
    }

    @CrossOrigin(methods = [RequestMethod.GET])
    @GetMapping("/account/duplicate")
    @Operation(summary = "Get duplicated account panels", security = [SecurityRequirement(name = "ApiKeyAuth")])
    fun getAccountDuplicates(): CustomResponse<List<PanelAccountDuplicationDto>> {
        logger.trace { "Get account duplicates panels" }
        return CustomResponse(panelAccountHolder.getAccountDuplicationSerials())
    }

    /**
     * Builds one map per status in insertion order, so the keys come out as serial_number,
     * account, blocked, connected, connection.
     */
    private fun convert(panelStatuses: List<PanelStatus>): List<Map<String, Any?>> {
        return panelStatuses.map { panelStatus ->
            val statusMap = LinkedHashMap<String, Any?>()
            statusMap["serial_number"] = panelStatus.serial
            // A panel with no known account gets an empty string, which still passes through the
            // prefix step.
            statusMap["account"] = accountPrefixProcessor.addAccountPrefixIfNeeded(
                panelAccountHolder.getPanelAccount(panelStatus.serial).orElse("")
            )
            // The black list receives the raw lookup result rather than the prefixed string sent
            // in the account field.
            statusMap["blocked"] = blackListService.isBlocked(panelAccountHolder.getPanelAccount(panelStatus.serial))
            statusMap["connected"] = panelStatusTracker.panelConnected(panelStatus.serial)
            val connectionMap = LinkedHashMap<String, Any?>()
            // Per-source flags for cloud and direct sit beside the overall flag from
            // panelConnected without a source, together with the status's main channel.
            connectionMap["cloud"] = panelStatusTracker.panelConnected(panelStatus.serial, EventSource.CLOUD)
            connectionMap["direct"] = panelStatusTracker.panelConnected(panelStatus.serial, EventSource.DIRECT)
            connectionMap["main_channel"] = panelStatus.mainChannel
            statusMap["connection"] = connectionMap
            statusMap
        }
    }
}
