package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.Serializable
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

/**
 * Registered only when maks.integration.server.on is "true"; its coroutines run on
 * Dispatchers.Default.
 */
@Service
@ConditionalOnProperty(name = ["maks.integration.server.on"], havingValue = "true")
class IntegrationServerService(
): IIntegrationServerService,
    CoroutineScope by CoroutineScope(context = Dispatchers.Default) {

    @Serializable
    private data class CommandResult(val commandStatus: String)

    /**
     * A missing message decodes as an empty string, but an explicit null stays null.
     */
    @Serializable
    private data class ServerError(val code: Int, val message: String? = "")

    // Both fields are required in the serialized form, even when null.
    @Serializable
    private data class ServerResponse<R>(val result: R?, val error: ServerError?)

    companion object
}
