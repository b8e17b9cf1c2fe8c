package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.CommandProcessingException
import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import io.github.oshai.kotlinlogging.KLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service
import kotlin.time.Duration

/**
 * The bean exists only when maks.integration.server.on is exactly "true".
 */
@Service
@ConditionalOnProperty(name = ["maks.integration.server.on"], havingValue = "true")
class IntegrationServerService(
    @Value("\${maks.integration.server.token}")
    internal val token: String,
    private val log: KLogger,
    private val httpClient: Lazy<HttpClient>,
    @Value("\${maks.integration.server.check-command-result-delay}")
    protected val recheckCommandResultDelay: Duration,
) : IIntegrationServerService, CoroutineScope {

    companion object {
        private const val HTTPS_INTEGRATION_URL = "https://integration.example"
        private const val HTTPS_INTEGRATION_URL_SECONDARY = "https://integration-secondary.example"
        private const val HTTR_INTEGRATION_PORT = ":8443/"
    }

    // Posts the command to the primary integration server and falls back to the secondary one on failure
    private fun executeCloudCommand(commandUrl: String, commandRequest: CommandRequest): Boolean = runBlocking {
        suspend fun perform(apiUrl: String): ServerResponse<CommandHandler> {
            var statement: HttpStatement? = null
            return try {
                // The empty-token check runs before the lazy client is first read, so no request
                // is prepared without a token.
                if (token.isEmpty()) {
                    throw IntegrationServerError.ServerError(error = "empty integration token")
                }
                statement = httpClient.value.preparePost {
                    url("$apiUrl$HTTR_INTEGRATION_PORT$commandUrl")
                    contentType(ContentType.Application.Json)
                    setBody(commandRequest)
                    headers {
                        performHeaders()
                    }
                }

                val response = statement.execute()

                log(response)

                // Conversion errors raised here reach the catch below.
                val commandHandler = response.body<ServerResponse<CommandHandler>>()
                log(commandUrl, commandHandler)
                commandHandler.handleExceptionIfPresent()
                commandHandler
            } catch (e: Exception) {
                // Only body-conversion failures are mapped to WrongResponse; every other exception
                // is rethrown unchanged.
                when (e) {
                    is JsonConvertException,
                    is NoTransformationFoundException,
                    -> {
                        log.error(e) { "Exception during parsing response body | " }
                        throw IntegrationServerError.WrongResponse(error = " can't convert response")
                    }
                    else -> {
                        throw e
                    }
                }
            }
        }
        // Only IntegrationServerError becomes CommandProcessingException; other exceptions escape
        // as they are.
        try {
            val commandHandler = try {
                // Any exception from the primary attempt, including the empty-token error,
                // triggers one retry on the secondary host; a failure there propagates.
                perform(HTTPS_INTEGRATION_URL)
            } catch (e: Exception) {
                perform(HTTPS_INTEGRATION_URL_SECONDARY)
            }
                .result
                ?: throw IntegrationServerError.WrongResponse(error = " can't get command handler")
            // Check result of executing cloud command
            checkCommandResult(commandResultHandler = commandHandler) == "success"
        } catch (e: IntegrationServerError) {
            log.error(e) { "Exception from Integration Server during execute cloud command | " }
            throw CommandProcessingException()
        }
    }
}
