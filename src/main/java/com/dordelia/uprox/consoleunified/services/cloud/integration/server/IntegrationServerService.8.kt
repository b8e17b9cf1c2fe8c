package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

@Service
@ConditionalOnProperty(name = ["maks.integration.server.on"], havingValue = "true")
class IntegrationServerService(
    @Value("\${maks.token:}") val token: String,
) : IIntegrationServerService, CoroutineScope {

    companion object {
        private const val MAIN_SERVER_NAME = "https://integration.vendor.example"
        private const val SECONDARY_SERVER_NAME = "https://integration-secondary.vendor.example"
        internal const val PORT = ":8443"
    }

    private val log: KLogger = KotlinLogging.logger {}
    /**
     * The client is built on the first request, not when the bean is created.
     */
    private val httpClient: Lazy<HttpClient> = lazy(::createHttpClient)
    private fun getDisarmPermissionFromServer(): Boolean {
        val path = "api/console/get_disarm_permission"
        suspend fun sendGetDisarmPermission(serverName: String): ServerResponse<Boolean> {
            return try {
                // With the default empty `maks.token`, both servers fail here without sending a
                // request, so the permission is always false.
                if (token.isEmpty()) {
                    throw IntegrationServerError.ServerError("empty integration token")
                }

                val response = httpClient.value.request("$serverName$PORT/$path") {
                    this.method = HttpMethod.Get
                    contentType(ContentType.Application.Json)
                    headers { integrationHeaders() }
                }
                log(response)
                val result = response.body<ServerResponse<Boolean>>()
                log(path, result)
                handleExceptionIfPresent(result)
                return result
            } catch (e: Exception) {
                when (e) {
                    is NoTransformationFoundException, is JsonConvertException -> {
                        log.error(e) { conversionLogMessage() }
                        throw IntegrationServerError.WrongResponse(" can't convert response")
                    }

                    else -> {
                        throw e
                    }
                }
            }
        }
        // Falls back to the secondary server if the main one fails; any remaining failure means no permission.
        return runBlocking {
            // Blocks the calling thread until both attempts finish.
            try {
                val result = try {
                    sendGetDisarmPermission(MAIN_SERVER_NAME)
                } catch (_: Exception) {
                    sendGetDisarmPermission(SECONDARY_SERVER_NAME)
                }
                // A response with a null result counts as no permission.
                result.result ?: false
            } catch (_: Exception) {
                false
            }
        }
    }
}
