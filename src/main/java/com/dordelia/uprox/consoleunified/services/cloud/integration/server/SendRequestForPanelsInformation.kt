package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun IntegrationServerService.sendRequestForPanelsInformation(
    panelsSerials: List<Long>,
): Map<Long, Long?> = withContext(Dispatchers.IO) {
    // Serials are comma-joined, e.g. [12, 34] becomes "12,34"; an empty list sends an empty
    // parameter.
    val panelSerialsRequest = panelsSerials.joinToString(separator = ",", transform = { it.toString() })
    val path = "api/panels/accounts"
    val requestMethod = HttpMethod.Get
    // Any failure on the primary server falls back to the secondary one.
    val response = try {
        performRequest(serverUrl = "https://primary.example", path, panelSerialsRequest, requestMethod)
    } catch (e: Exception) {
        // A failure here is not caught and propagates to the caller.
        performRequest(serverUrl = "https://backup.example", path, panelSerialsRequest, requestMethod)
    }
    // A null result yields an empty map.
    response.result ?: mapOf()
}

private suspend fun IntegrationServerService.performRequest(
    serverUrl: String,
    path: String,
    panelSerialsRequest: String,
    requestMethod: HttpMethod
): ServerResponse<Map<Long, Long?>> {
    return try {
        // An empty token throws before any network call, so the primary fails, the secondary fails
        // the same way, and the error reaches the caller.
        if (this.token.isEmpty()) throw IntegrationServerError.ServerError("empty integration token")
        httpClient.value.request("$serverUrl:8443/$path") {
            method = requestMethod
            contentType(ContentType.Application.Json)
            parameter("panels", panelSerialsRequest)
            headers { append(HttpHeaders.Authorization, "Bearer $token") }
        }.also { log(it) }.body<ServerResponse<Map<Long, Long?>>>().also { log(path, it) }
            .also { handleExceptionIfPresent(it) }
    } catch (e: Exception) {
        // Only body-conversion failures become WrongResponse; every other exception is rethrown
        // unchanged.
        when (e) {
            is NoTransformationFoundException, is JsonConvertException -> {
                log.error(e) { "can't convert response" }
                throw IntegrationServerError.WrongResponse(" can't convert response")
            }

            else -> throw e
        }
    }
}
