package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import io.github.oshai.kotlinlogging.KLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

@Service
@ConditionalOnProperty(name = ["maks.integration.server.on"], havingValue = "true")
class IntegrationServerService : IIntegrationServerService, CoroutineScope {

    companion object

    internal lateinit var token: String

    internal lateinit var log: KLogger
    internal lateinit var httpClient: Lazy<HttpClient>

    private lateinit var hasDisarmPermission: AtomicBoolean

    private suspend fun checkCommandResult(commandResultHandler: CommandHandler): String? {

        val uri = "api/console/get_command_result/"
        val maxAttempts = 5

        var rez: String? = null
        for(i in 0..< maxAttempts) {
            // falls back to the secondary server when the primary request fails
            val response = try {
                requestCommandResult("https://integration.vendor.example", uri, commandResultHandler)
            } catch (_: Exception) {
                requestCommandResult("https://integration-secondary.vendor.example", uri, commandResultHandler)
            }

            rez = response.result?.commandStatus
            if (rez != "inProgress") {
                return rez
            }

            if (i < maxAttempts -1) {
                delay(recheckCommandResultDelay)
            }
        }

        return rez
    }

    private suspend fun requestCommandResult(
        host: String,
        path: String,
        commandHandler: CommandHandler
    ): ServerResponse<CommandResult> {
        try {
            if (token.isEmpty()) {
                throw IntegrationServerError.ServerError("empty integration token")
            }

            val response = httpClient.value.post {
                url("$host:8443/$path")
                contentType(ContentType.Application.Json)
                setBody(commandHandler)
                headers {
                    buildHeaders(this, token)
                }
            }

            log(response)
            val r = response.body<ServerResponse<CommandResult>>()
            log(path, r)
            handleExceptionIfPresent(r)

            return r
        } catch (e: Exception) {
            when (e) {
                is NoTransformationFoundException, is JsonConvertException -> {
                    log.error(e) { "can't convert response" }
                    throw IntegrationServerError.WrongResponse(" can't convert response")
                }

                else -> throw e
            }
        }
    }

    override fun disarmPermissionReceived() {
        setDisarmPermission(false)
    }

    override fun revokeDisarmPermission() {
        setDisarmPermission(true)
    }

    override fun getDisarmPermission(): Boolean {
        return hasDisarmPermission.get()
    }

    private fun getCurrentDisarmPermissionFromServer() {
        setDisarmPermission(getDisarmPermissionFromServer())
    }

}
