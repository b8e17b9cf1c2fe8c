package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import com.dordelia.uprox.consoleunified.domain.pojo.Credentials
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

@Service
@ConditionalOnProperty(
    name = ["maks.integration.server.on"],
    havingValue = "true"
)
class IntegrationServerService(
    @Value("\${maks.integration.server.get-credentials.delay}")
    protected val getCredentialsDelay: Duration
) : IIntegrationServerService, CoroutineScope {

    @Value("\${maks.integration.server.token}")
    private lateinit var token: String

    private val log: KLogger = KotlinLogging.logger {}

    /**
     * The client is built on the first request, not when the bean is created.
     */
    private val httpClient: Lazy<HttpClient> = lazy {
        HttpClient(OkHttp) {
            install(ContentNegotiation) {
                json()
            }
        }
    }

    /**
     * This must be assigned before the first response is logged. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var communicationError: Set<HttpStatusCode>

    private lateinit var serverError: Set<Int>

    // Tries the primary server first and falls back to the secondary one on any failure.
    private suspend inline fun <reified R> performWithReservedInstance(
        requestMethod: HttpMethod,
        path: String,
        addParameters: HttpRequestBuilder.() -> Unit = {}
    ): ServerResponse<R> =
        try {
            // Any exception here triggers the secondary call, including IntegrationServerError
            // thrown for a primary-server error code such as NotFound, so the secondary call's
            // result or error is what the caller sees.
            perform<R>(
                serverUrl = "https://integration.example",
                requestMethod = requestMethod,
                path = path,
                addParameters = addParameters
            )
        } catch (e: Exception) {
            perform<R>(
                serverUrl = "https://integration-secondary.example",
                requestMethod = requestMethod,
                path = path,
                addParameters = addParameters
            )
        }

    private suspend inline fun <reified R> perform(
        serverUrl: String,
        requestMethod: HttpMethod,
        path: String,
        addParameters: HttpRequestBuilder.() -> Unit
    ): ServerResponse<R> = try {
        // Thrown inside the try, so it propagates unchanged, and the fallback then fails the same
        // way.
        if (token.isEmpty()) throw IntegrationServerError.ServerError("empty integration token")
        // Port 8443 is appended to whichever base URL is passed.
        httpClient.value.request("$serverUrl:8443/$path") {
            method = requestMethod
            contentType(ContentType.Application.Json)
            addParameters()
            // The token is sent as the whole Authorization value, with no scheme prefix.
            headers { append(HttpHeaders.Authorization, token) }
        }
            .also { log(it) }
            .body<ServerResponse<R>>()
            .also {
                log(path, it)
                it.handleExceptionIfPresent()
            }
    } catch (e: Exception) {
        when (e) {
            is NoTransformationFoundException, is JsonConvertException -> e.also {
                log.error(e) { "Can't convert response" }
            }
                .run { IntegrationServerError.WrongResponse(" can't convert response") }
                .let { throw it }

            else -> throw e
        }
    }

    private fun <T> ServerResponse<T>.handleExceptionIfPresent() {
        // A present error always throws, and a null error returns normally. For example, code 502
        // maps to BadRequest like 400, while 503 becomes ServerError("503").
        error?.let { error ->
            when (error.code) {
                HttpStatusCode.Forbidden.value -> throw IntegrationServerError.ForbiddenException()
                HttpStatusCode.Unauthorized.value -> throw IntegrationServerError.AuthException()
                HttpStatusCode.NotFound.value -> throw IntegrationServerError.NoSuchEntityException()
                HttpStatusCode.BadRequest.value, HttpStatusCode.BadGateway.value -> throw IntegrationServerError.BadRequest()
                else -> throw IntegrationServerError.ServerError(error.code.toString())
            }
        }
    }

    private suspend fun log(httpResponse: HttpResponse) {
        when (httpResponse.status) {
            in communicationError -> log.error {
                "Error: $httpResponse | Request=[${httpResponse.request.url}]"
            }

            else -> if (log.isTraceEnabled()) {
                // The body text is read only when trace logging is on.
                val response = httpResponse.bodyAsText()
                log.trace {
                    "Request=${httpResponse.request.method.value}:${httpResponse.request.url} | Response=$response"
                }
            }
        }
    }

    private fun log(
        request: String,
        serverResponse: ServerResponse<*>
    ) {
        // A null error gives a null code, which is never in the set, so nothing is logged.
        if (serverResponse.error?.code in serverError) {
            log.error { "${serverResponse.error} | Request=[$request]" }
        }
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var credentials: Credentials
        private set

    // Keeps retrying after a delay until the credentials are received.
    private suspend fun getCredentialsFromIntegrationServer(): Credentials =
        try {
            sendCredentialsRequest()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation ends the otherwise unbounded retry loop.
            throw e
        } catch (e: Throwable) {
            delay(getCredentialsDelay)
            getCredentialsFromIntegrationServer()
        }

    companion object
}
