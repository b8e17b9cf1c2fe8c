package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import com.dordelia.uprox.consoleunified.domain.pojo.Credentials
import com.dordelia.uprox.consoleunified.services.unique.number.IUniqueNumberService
import com.dordelia.uprox.consoleunified.utils.VersionUtil
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

@Service
@ConditionalOnProperty(name = ["maks.integration.server.on"], havingValue = "true")
class IntegrationServerService(
    @Value("\${maks.integration.server.token}")
    internal
    val token: String,
    @Value("\${maks.integration.server.auth.info}")
    internal
    val authInfo: String,
    uniqueNumberService: IUniqueNumberService,
) : IIntegrationServerService, CoroutineScope by CoroutineScope(Dispatchers.IO) {

    companion object {
        const val PRIMARY_URL = "https://integration.example"
        const val SECONDARY_URL = "https://integration-secondary.example"
        const val PORT = 8443
    }

    internal val log = KotlinLogging.logger { }

    /**
     * Built on first use, so a disabled or idle service creates no client.
     */
    internal val httpClient: Lazy<HttpClient> = lazy {
        HttpClient(CIO) {
            configureHttpClient(this)
        }
    }

    private val uniqueNumberVersion = uniqueNumberService.uniqueNumberVersion

    private val applicationTextAndVersion = VersionUtil.readVersionIfAny()

    private var hasDisarmPermission = AtomicBoolean(false)

    private fun launchRetryingOnException(scope: CoroutineScope, block: suspend () -> Unit) {
        scope.launch { retryingOnException(block) }
    }

    /**
     * Holds HttpStatusCode objects, while serverError holds plain Int codes. Membership checks
     * must use the matching type.
     */
    private val communicationError = setOf(
        HttpStatusCode.BadGateway,
        HttpStatusCode.GatewayTimeout,
        HttpStatusCode.RequestTimeout,
        HttpStatusCode.ServiceUnavailable,
    )

    private val serverError = setOf(
        HttpStatusCode.Forbidden.value,
        HttpStatusCode.Unauthorized.value,
        HttpStatusCode.NotFound.value,
        HttpStatusCode.BadRequest.value,
        HttpStatusCode.BadGateway.value,
    )

    /**
     * Runs while the bean is constructed and blocks it until credentials arrive. Property
     * initializers run in declaration order, so this happens before the init block starts its
     * coroutines.
     */
    private var credentials: Credentials = runBlocking {
        getCredentialsFromIntegrationServer()
    }

    /**
     * One coroutine per URL, so a retry loop on one server never delays the other.
     */
    init {
        launchRetryingOnException(this) { sendStartForwardingRequest(PRIMARY_URL) }
        launchRetryingOnException(this) { sendStartForwardingRequest(SECONDARY_URL) }
        // Refresh the disarm permission every 10 minutes while the scope is active
        launch {
            while (isActive) {
                getCurrentDisarmPermissionFromServer()
                delay(10.minutes)
            }
        }
    }

    protected val retyingOnExceptionDelay = 10.seconds

    private val getCredentialsDelay = 10.seconds

    private val recheckCommandResultDelay = 5.seconds

    internal class ServerResponse<R: Any>(
        val callId: String,
        val data: R,
        val error: ServerError?
    ) {
        override fun toString(): String {
            var result = ""
            if (data != null) {
                result += "data=${data}, "
            }
            if (error != null) {
                result += "error=${error}"
            }
            return result
        }
    }

    internal data class ServerError(
        val type: Int,
        val code: Int,
        val description: String,
    ) {
        override fun toString(): String {
            var result = ""
            if (type != null) {
                result += "type=${type}, "
            }
            if (code != null) {
                result += "code=${code}, "
            }
            if (description != null) {
                result += "description=${description}"
            }
            return result
        }
    }

    /**
     * Inline and reified so the body can be decoded into ServerResponse<R> with its real type
     * argument. Crossinline because addParameters is called inside the request builder lambda.
     */
    private suspend inline fun <reified R: Any> perform(
        serverUrl: String,
        requestMethod: HttpMethod,
        path: String,
        crossinline addParameters: HttpRequestBuilder.() -> Unit,
    ): ServerResponse<R> {
        try {
            // Rejected before any network call. The else branch of the catch rethrows this
            // unchanged.
            if (token.isEmpty()) {
                throw IntegrationServerError.ServerError("empty integration token")
            }
            val response = httpClient.value.request(
                "$serverUrl:$PORT/$path"
            ) {
                method = requestMethod
                contentType(ContentType.Application.Json)
                addParameters()
                headers(performHeaders())
            }
            // Logged before decoding, so a body that fails to convert still appears in the log.
            log(response)
            return response.body<ServerResponse<R>>().apply {
                log(
                    request = path,
                    serverResponse = this,
                )
                // Called after the log call, so responses that carry an error are logged before
                // any exception leaves here.
                handleExceptionIfPresent()
            }
        } catch (e: Exception) {
            // Only decoding failures become WrongResponse. Other exceptions propagate as thrown.
            when (e) {
                is NoTransformationFoundException,
                is JsonConvertException -> {
                    log.error(e) {
                        performLogMessage()
                    }
                    throw IntegrationServerError.WrongResponse(" can't convert response")
                }
                else -> throw e
            }
        }
    }

}
