package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.CommandProcessingException
import com.dordelia.uprox.consoleunified.domain.exceptions.ForbiddenException
import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import com.dordelia.uprox.consoleunified.domain.pojo.Credentials
import io.github.oshai.kotlinlogging.KLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.Lazy
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

@Service
@ConditionalOnProperty("maks.integration.server.on", havingValue = "true")
class IntegrationServerService : IIntegrationServerService, CoroutineScope {
    private val token: String

    private val log: KLogger

    private val httpClient: Lazy<HttpClient>

    private val uniqueNumberVersion: String

    private val applicationTextAndVersion: String

    private lateinit var credentials: Credentials

    companion object

    override fun refreshCredentials() {
        // Blocks the calling thread until the credentials are fetched.
        runBlocking {
            credentials = getCredentialsFromIntegrationServer()
        }
    }

    private suspend fun sendStartForwardingRequest(serverAddress: String) {
        val endpoint = "api/events_forward/forwarding/start"
        try {
            // A blank token fails before any network call, and the catch below rethrows this error
            // unchanged.
            if (token.isEmpty()) {
                throw IntegrationServerError.ServerError("empty integration token")
            }
            // Port 8443 is appended, so serverAddress must not already carry a port.
            val response: HttpResponse = httpClient.value.post("$serverAddress:8443/$endpoint") {
                parameter("timestamp", 0)
                parameter("application_version", applicationTextAndVersion)
                parameter("unique_version", uniqueNumberVersion)
                // credentials is lateinit, so refreshCredentials must run first or this read
                // throws.
                parameter("queue_name", credentials.queueName)
                headers { append(HttpHeaders.Authorization, "Bearer $token") }
                contentType(ContentType.Application.Json)
            }
            log(response)
            val serverResponse: ServerResponse<Boolean> = response.body()
            log(endpoint, serverResponse)
            handleExceptionIfPresent(serverResponse)
        } catch (e: Exception) {
            // Only body-conversion failures become WrongResponse; every other exception propagates
            // as is.
            if (e is NoTransformationFoundException || e is JsonConvertException) {
                log.error(e) { "can't convert response" }
                throw IntegrationServerError.WrongResponse(" can't convert response")
            } else {
                throw e
            }
        }
    }

    override fun getPanelsAccounts(panelsSerials: List<Long>): MutableMap<Long, Long> {
        return this.sendCroppedRequestForPanelsInformation(panelsSerials).toMutableMap()
    }

    private fun sendCroppedRequestForPanelsInformation(panelsSerials: List<Long>): Map<Long, Long> {
        val maxPanelSerialsPerRequest = 100
        return when {
            // An empty list returns at once, so no request is sent.
            panelsSerials.isEmpty() -> emptyMap()
            else -> {
                val res = mutableMapOf<Long, Long>()
                // Serials are sent in batches of at most 100, e.g. 250 serials give three requests
                // of 100, 100 and 50; putAll keeps the later value if a serial repeats across
                // batches.
                for (it in panelsSerials.indices.chunked(maxPanelSerialsPerRequest)) {
                    val accountsFromServer = sendRequestForPanelsInformation(panelsSerials.slice(it))
                    res.putAll(accountsFromServer)
                }
                res
            }
        }
    }

    /**
     * Each batch blocks the caller until its response arrives.
     */
    private fun sendRequestForPanelsInformation(panelsSerials: List<Long>): MutableMap<Long, Long> = runBlocking {
        val endpoint = "api/panel/panels_information"
        val commandUrl = "http://$messageQueueLead:5007/$endpoint"
        log.debug { "send serial list: $panelsSerials for information request to $messageQueueLead" }
        val serverResponse: ServerResponse<List<PanelNameAccountAddress>> =
            httpClient.value.post(commandUrl) {
                setBody(PanelsInformationRequest(panelsSerials))
                contentType(ContentType.Application.Json)
            }.body()
        handleExceptionIfPresent(serverResponse)
        // A null result gives an empty map; if a serial appears twice in one response, the last
        // entry wins.
        serverResponse.result?.associate { it.serial to it.account }
            ?.toMutableMap()
            ?: mutableMapOf()
    }

    @Throws(CommandProcessingException::class)
    fun executeCloudArmCommand(panelSerial: Long, group: Short): Boolean {
        return executeCloudCommand("api/console/arm_security_group/", CommandRequest(panelSerial, group))
    }

    @Throws(CommandProcessingException::class, ForbiddenException::class)
    fun executeCloudDisarmCommand(panelSerial: Long, group: Short): Boolean {
        // The permission check runs first, so a refused disarm never reaches the server.
        return if (getDisarmPermission()) executeCloudCommand(
            "api/console/disarm_security_group/",
            CommandRequest(panelSerial, group)
        )
        else throw ForbiddenException("Has no permission for cloud disarm")
    }
}
