package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import com.dordelia.uprox.consoleunified.domain.pojo.Credentials
import io.github.oshai.kotlinlogging.KLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CoroutineScope
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

@Service
@ConditionalOnProperty("maks.integration.server.on", havingValue = "true")
class IntegrationServerService : IIntegrationServerService, CoroutineScope {

    lateinit var token: String

    lateinit var log: KLogger

    /**
     * Lazy delays building the client until the first request, rather than when the bean is
     * created.
     */
    lateinit var httpClient: Lazy<HttpClient>

    private lateinit var uniqueNumberVersion: String

    private suspend fun sendCredentialsRequest(): Credentials {
        val path = "api/events_forward/v3/credentials/"
        val requestMethod = HttpMethod.Get

        // The primary server is asked first; any failure there falls back to the secondary server.
        val credentialsResponse = try {
            try {
                // An empty token throws before any request is sent. The fallback below hits the
                // same check, so the call fails without any network traffic.
                if (token.isEmpty()) throw IntegrationServerError.ServerError("empty integration token")
                httpClient.value.request("https://integration.service.example" + ":8443/" + path) {
                    method = requestMethod
                    contentType(ContentType.Application.Json)
                    parameter("unique_version", uniqueNumberVersion)
                    headers {
                        append("Authorization", "Token $token")
                    }
                }.let { response ->
                    log(response)
                    val serverResponse = response.body<ServerResponse<Credentials>>()
                    log(path, serverResponse)
                    handleExceptionIfPresent(serverResponse)
                    serverResponse
                }
            } catch (e: Exception) {
                // Decoding failures become WrongResponse. On the primary server, this is still
                // caught by the outer catch, so the request moves to the secondary server.
                when (e) {
                    is NoTransformationFoundException, is JsonConvertException -> {
                        log.error(e) { "can't convert response" }
                        throw IntegrationServerError.WrongResponse(" can't convert response")
                    }
                    else -> throw e
                }
            }
        } catch (e: Exception) {
            // The primary server's exception is dropped here, so only the secondary server's
            // failure reaches the caller.
            try {
                if (token.isEmpty()) throw IntegrationServerError.ServerError("empty integration token")
                httpClient.value.request("https://integration-secondary.service.example" + ":8443/" + path) {
                    method = requestMethod
                    contentType(ContentType.Application.Json)
                    parameter("unique_version", uniqueNumberVersion)
                    headers {
                        append("Authorization", "Token $token")
                    }
                }.let { response ->
                    log(response)
                    val serverResponse = response.body<ServerResponse<Credentials>>()
                    log(path, serverResponse)
                    handleExceptionIfPresent(serverResponse)
                    serverResponse
                }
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

        // A decoded response with a null result is not retried on the secondary server, because
        // this line is outside both try blocks.
        return credentialsResponse.result ?: throw IntegrationServerError.WrongResponse("Credentials not found")
    }

    companion object
}
