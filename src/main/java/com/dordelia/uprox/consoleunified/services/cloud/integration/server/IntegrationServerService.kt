/*
 * Talks to an integration server over HTTP through a ktor CIO client, sending most calls to a
 * primary base URL and repeating them on a secondary one when the first attempt throws.
 * Construction blocks until credentials arrive. The init block then starts coroutines in the
 * service's own IO scope: one start-forwarding request per server, each retried until it succeeds,
 * and a loop that refreshes the disarm permission flag every ten minutes. Every request goes
 * through perform, which adds the auth headers, decodes a ServerResponse envelope and turns an
 * error code in it into an IntegrationServerError. Panel account lookup and arm or disarm commands
 * build on perform, with runBlocking connecting the blocking public methods to these suspend
 * calls, and destroy stops the scope and closes the client.
 */
package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.CommandProcessingException
import com.dordelia.uprox.consoleunified.domain.exceptions.ForbiddenException
import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import com.dordelia.uprox.consoleunified.domain.pojo.Credentials
import com.dordelia.uprox.consoleunified.services.unique.number.IUniqueNumberService
import com.dordelia.uprox.consoleunified.utils.VersionUtil
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import jakarta.annotation.PreDestroy
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

/**
 * Registered only when maks.integration.server.on is "true". The base addresses and the port come
 * from integration.ini's url, reserved_url and port, with the constants below as defaults.
 */
@Service
@ConditionalOnProperty(name = ["maks.integration.server.on"], havingValue = "true")
class IntegrationServerService(
    @Value("\${maks.integration.server.token}")
    internal
    val token: String,
    @Value("\${maks.integration.server.auth.info}")
    internal
    val authInfo: String,
    @Value("\${maks.integration.server.url:$PRIMARY_URL}")
    private val primaryUrl: String,
    @Value("\${maks.integration.server.reserved_url:$SECONDARY_URL}")
    private val secondaryUrl: String,
    @Value("\${maks.integration.server.port:$PORT}")
    private val port: Int,
    uniqueNumberService: IUniqueNumberService,
) : IIntegrationServerService,
    CoroutineScope by CoroutineScope(Job() + Dispatchers.IO + CoroutineName("Prox integration service scope:")) {

    companion object {
        const val PRIMARY_URL = "https://integration.example"
        const val SECONDARY_URL = "https://integration-secondary.example"
        const val PORT = 8443
    }

    internal val log: KLogger = KotlinLogging.logger { }

    /**
     * Built on first use, which in practice is the credentials request made while the bean is
     * constructed; destroy checks isInitialized so it never builds a client only to close it.
     */
    internal val httpClient: Lazy<HttpClient> = lazy {
        HttpClient(CIO) {
            configureHttpClient(this)
        }
    }

    /**
     * Read once at construction and sent as unique_version on the credentials and start-forwarding
     * requests.
     */
    private val uniqueNumberVersion = uniqueNumberService.uniqueNumberVersion

    /**
     * Read once and sent as application_version on the start-forwarding requests.
     */
    private val applicationTextAndVersion = VersionUtil.readVersionIfAny()

    /**
     * Atomic because the refresh coroutine writes it on IO threads while callers read it from
     * other threads; it starts false, so disarm is refused until the first refresh or
     * disarmPermissionReceived sets it.
     */
    private var hasDisarmPermission = AtomicBoolean(false)

    /**
     * Each call launches an independent child job of scope, so the two start-forwarding attempts
     * retry without waiting on each other.
     */
    private fun launchRetryingOnException(scope: CoroutineScope, block: suspend () -> Unit) {
        scope.launch { retryingOnException(block) }
    }

    // Runs block until it completes without error, waiting between attempts; cancellation is rethrown.
    private suspend fun CoroutineScope.retryingOnException(block: suspend () -> Unit) {
        // isActive belongs to the launched coroutine, so the loop ends once the service scope is
        // cancelled by destroy.
        while (isActive) {
            try {
                block()
                return
            } catch (ce: CancellationException) {
                // Without this rethrow the Throwable branch below would swallow cancellation and
                // keep the loop running after destroy.
                throw ce
            } catch (t: Throwable) {
                // There is no attempt limit, and failures are not logged here.
                delay(retryingOnExceptionDelay)
            }
        }
    }

    /**
     * Statuses that log(HttpResponse) reports at error level without reading the body; compared as
     * HttpStatusCode values.
     */
    private val communicationError = setOf(
        HttpStatusCode.BadGateway,
        HttpStatusCode.GatewayTimeout,
        HttpStatusCode.RequestTimeout,
        HttpStatusCode.ServiceUnavailable,
    )

    /**
     * Envelope error codes, compared as Int, that log(request, serverResponse) reports at error
     * level before handleExceptionIfPresent throws.
     */
    private val serverError = setOf(
        HttpStatusCode.Forbidden.value,
        HttpStatusCode.Unauthorized.value,
        HttpStatusCode.NotFound.value,
        HttpStatusCode.BadRequest.value,
        HttpStatusCode.BadGateway.value,
    )

    // Declared before credentials and init, which read them while the bean is constructed.
    protected val retryingOnExceptionDelay = 10.seconds

    private val getCredentialsDelay = 10.seconds

    /**
     * Pause between command result polls; with five attempts, checkCommandResult waits at most
     * four times, 20 s in all, plus request time.
     */
    private val recheckCommandResultDelay = 5.seconds

    /**
     * Bean construction does not finish until a credentials request succeeds;
     * getCredentialsFromIntegrationServer has no attempt limit.
     */
    private var credentials: Credentials = runBlocking {
        getCredentialsFromIntegrationServer()
    }

    /**
     * Runs after credentials is set, so each start-forwarding request can read queueName from the
     * received credentials; the launches return at once.
     */
    init {
        launchRetryingOnException(this) { sendStartForwardingRequest(primaryUrl) }
        launchRetryingOnException(this) { sendStartForwardingRequest(secondaryUrl) }
        // Refresh the disarm permission every 10 minutes while the scope is active
        launch {
            while (isActive) {
                // This never throws, because getDisarmPermissionFromServer maps every failure to
                // false; the loop therefore survives failed checks, but a failed check also clears
                // a permission granted through disarmPermissionReceived.
                getCurrentDisarmPermissionFromServer()
                delay(10.minutes)
            }
        }
    }

    /**
     * Returns the latest value; refreshCredentials replaces it.
     */
    override fun getCredentials(): Credentials = credentials

    /**
     * Ends the retry and refresh loops and closes the client when the context closes.
     */
    @PreDestroy
    fun destroy() {
        // Cancels the Job of the service scope, which ends the start-forwarding retries and the
        // permission loop.
        cancel()
        if (httpClient.isInitialized()) httpClient.value.close()
    }

    /**
     * commandStatus is compared with "inProgress" and "success" by the command methods below.
     */
    @Serializable
    private data class CommandResult(val commandStatus: String)

    /**
     * code selects the exception that handleExceptionIfPresent throws.
     */
    @Serializable
    private data class ServerError(val code: Int, val message: String? = "")

    // Both fields are required in the serialized form, even when null.
    @Serializable
    private data class ServerResponse<R>(val result: R?, val error: ServerError?)

    /**
     * Sent as the JSON body of the arm and disarm posts.
     */
    @Serializable
    private data class CommandRequest(val panelSerial: Long, val groupIndex: Short)

    /**
     * Returned by a command post and sent back as the body of each result poll.
     */
    @Serializable
    private data class CommandHandler(val commandHandler: String)

    /**
     * A request may be sent up to four times in all: after an exception, a timeout or a 5xx
     * response, with a fixed 2000 ms pause between sends.
     */
    private fun HttpRequestRetryConfig.configureRetry() {
        maxRetries = 3
        retryOnException(maxRetries = 3, retryOnTimeout = true)
        retryOnServerErrors(3)
        // fixed pause between attempts
        delayMillis { 2000L }
    }

    private fun HttpTimeoutConfig.configureTimeout() {
        // Caps each request at 5000 ms.
        requestTimeoutMillis = 5000
    }

    private fun ContentEncodingConfig.configureContentEncoding() {
        // Advertises gzip and decodes gzip-encoded responses.
        gzip()
    }

    private fun JsonBuilder.configureJson() {
        // Lets the envelope and payloads carry fields the data classes don't declare; isLenient
        // also accepts relaxed JSON syntax.
        ignoreUnknownKeys = true
        isLenient = true
    }

    private fun ContentNegotiationConfig.configureContentNegotiation() {
        // Used both to encode setBody objects such as CommandRequest and to decode response
        // bodies.
        json(Json{ this.configureJson() })
    }

    private fun configureHttpClient(config: HttpClientConfig<*>) = with(config) {
        install(HttpRequestRetry) { this.configureRetry() }
        install(HttpTimeout) { this.configureTimeout() }
        install(ContentEncoding) { this.configureContentEncoding() }
        install(ContentNegotiation) { this.configureContentNegotiation() }
    }

    /**
     * The headers every request carries. append adds a value, so a header already present ends
     * up with two values.
     */
    private fun performHeaders(): HeadersBuilder.() -> Unit = {
        append(HttpHeaders.Authorization, token)
        append("alarm_station_id", authInfo)
    }

    private fun performLogMessage() = "Can't convert response from Integration Server | "

    private suspend inline fun <reified R: Any> perform(
        serverUrl: String,
        requestMethod: HttpMethod,
        path: String,
        crossinline addParameters: HttpRequestBuilder.() -> Unit,
    ): ServerResponse<R> {
        try {
            if (token.isEmpty()) {
                // Thrown before any request is sent; the catch below rethrows it unchanged through
                // the else branch.
                throw IntegrationServerError.ServerError("empty integration token")
            }
            val response = httpClient.value.request(
                "$serverUrl:$port/$path"
            ) {
                method = requestMethod
                contentType(ContentType.Application.Json)
                addParameters()
                headers(performHeaders())
            }
            log(response)
            return response.body<ServerResponse<R>>().apply {
                log(
                    request = path,
                    serverResponse = this,
                )
                // Throws whenever error is non-null, even if result is also set.
                handleExceptionIfPresent()
            }
        } catch (e: Exception) {
            when (e) {
                is NoTransformationFoundException,
                is JsonConvertException -> {
                    log.error(e) {
                        performLogMessage()
                    }
                    // The cause is logged above but is not attached to the thrown WrongResponse.
                    throw IntegrationServerError.WrongResponse(" can't convert response")
                }
                else -> throw e
            }
        }
    }

    // Tries the primary server first and falls back to the secondary one on any failure.
    private suspend inline fun <reified R: Any> performWithReservedInstance(
        requestMethod: HttpMethod,
        path: String,
        crossinline addParameters: HttpRequestBuilder.() -> Unit = {}
    ): ServerResponse<R> =
        try {
            // Every Exception is caught here, including an IntegrationServerError from an error
            // envelope such as 403, so the secondary server is also asked after the primary has
            // answered with an error.
            perform<R>(
                serverUrl = primaryUrl,
                requestMethod = requestMethod,
                path = path,
                addParameters = addParameters
            )
        } catch (e: Exception) {
            // Any exception from the secondary server reaches the caller; the primary server's
            // exception is dropped.
            perform<R>(
                serverUrl = secondaryUrl,
                requestMethod = requestMethod,
                path = path,
                addParameters = addParameters
            )
        }

    /**
     * Maps the envelope code: 403 to ForbiddenException, 401 to AuthException, 404 to
     * NoSuchEntityException, 400 and 502 to BadRequest, and any other code to ServerError carrying
     * its text, e.g. 500 gives ServerError("500"). A null error returns without effect.
     */
    private fun <T> ServerResponse<T>.handleExceptionIfPresent() {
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
        // A communication error status is logged at error level with the URL. Other statuses read
        // and log the body only when trace is enabled, so the body is not read as text otherwise.
        when (httpResponse.status) {
            in communicationError -> log.error {
                "Error: $httpResponse | Request=[${httpResponse.request.url}]"
            }

            else -> if (log.isTraceEnabled()) {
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
        // A null error gives a null code, which is not in serverError, so nothing is logged.
        if (serverResponse.error?.code in serverError) {
            log.error { "${serverResponse.error} | Request=[$request]" }
        }
    }

    // Keeps retrying after a delay until the credentials are received.
    private suspend fun getCredentialsFromIntegrationServer(): Credentials =
        try {
            sendCredentialsRequest()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Each failure waits 10 s and then calls itself again, with no limit on the number of
            // attempts; cancellation is rethrown instead of retried.
            delay(getCredentialsDelay)
            getCredentialsFromIntegrationServer()
        }

    // The primary server is asked first; any failure there falls back to the secondary server. A
    // decoded response with a null result is not retried on the secondary server.
    private suspend fun sendCredentialsRequest(): Credentials =
        performWithReservedInstance<Credentials>(HttpMethod.Get, "api/events_forward/v3/credentials/") {
            parameter("unique_version", uniqueNumberVersion)
        }.result ?: throw IntegrationServerError.WrongResponse("Credentials not found")

    /**
     * Blocks the calling thread until a credentials request succeeds, retrying every 10 s, then
     * replaces credentials; the start-forwarding requests are not sent again.
     */
    override fun refreshCredentials() {
        runBlocking {
            credentials = getCredentialsFromIntegrationServer()
        }
    }

    // The port is appended, so serverAddress must not already carry a port.
    private suspend fun sendStartForwardingRequest(serverAddress: String) {
        // The Boolean result is not read, so any reply that decodes without an envelope error
        // counts as success for the retry loop. queueName is read from credentials at each
        // attempt.
        perform<Boolean>(serverAddress, HttpMethod.Post, "api/events_forward/forwarding/start") {
            parameter("timestamp", 0)
            parameter("application_version", applicationTextAndVersion)
            parameter("unique_version", uniqueNumberVersion)
            parameter("queue_name", credentials.queueName)
        }
    }

    override fun getPanelsAccounts(panelsSerials: List<Long>): MutableMap<Long, Long> {
        // Copies the result into a new mutable map for the caller.
        return this.sendCroppedRequestForPanelsInformation(panelsSerials).toMutableMap()
    }

    private fun sendCroppedRequestForPanelsInformation(panelsSerials: List<Long>): Map<Long, Long> {
        val maxPanelSerialsPerRequest = 100
        return when {
            // An empty list gives an empty map without sending a request.
            panelsSerials.isEmpty() -> emptyMap()
            else -> {
                val res = mutableMapOf<Long, Long>()
                // Serials are sent in batches of at most 100, e.g. 250 serials give three requests
                // of 100, 100 and 50; putAll keeps the later value if a serial repeats across
                // batches. A serial the server knows no account for is left out.
                for (it in panelsSerials.indices.chunked(maxPanelSerialsPerRequest)) {
                    // Batches are sent one after another, each blocking this thread. An exception
                    // from any batch propagates and discards the accounts already collected.
                    val accountsFromServer = runBlocking { sendRequestForPanelsInformation(panelsSerials.slice(it)) }
                    accountsFromServer.forEach { (serial, account) -> if (account != null) res[serial] = account }
                }
                res
            }
        }
    }

    private suspend fun sendRequestForPanelsInformation(
        panelsSerials: List<Long>,
    ): Map<Long, Long?> = withContext(Dispatchers.IO) {
        // Serials are comma-joined, e.g. [12, 34] becomes "12,34".
        val panelSerialsRequest = panelsSerials.joinToString(separator = ",", transform = { it.toString() })
        val path = "api/panels/accounts"
        // Any failure on the primary server falls back to the secondary one; a failure there
        // propagates to the caller.
        val response = performWithReservedInstance<Map<Long, Long?>>(HttpMethod.Get, path) {
            parameter("panels", panelSerialsRequest)
        }
        // A null result yields an empty map, so every serial in that batch is left out.
        response.result ?: mapOf()
    }

    @Throws(CommandProcessingException::class)
    override fun executeCloudArmCommand(panelSerial: Long, group: Short): Boolean {
        // Arm is not gated by the disarm permission flag.
        return executeCloudCommand("api/console/arm_security_group/", CommandRequest(panelSerial, group))
    }

    @Throws(CommandProcessingException::class, ForbiddenException::class)
    override fun executeCloudDisarmCommand(panelSerial: Long, group: Short): Boolean {
        // The flag is read once before any request; when it is false, ForbiddenException is thrown
        // without contacting the server.
        return if (getDisarmPermission()) executeCloudCommand(
            "api/console/disarm_security_group/",
            CommandRequest(panelSerial, group)
        )
        else throw ForbiddenException("Has no permission for cloud disarm")
    }

    // Posts the command to the primary integration server and falls back to the secondary one on failure
    private fun executeCloudCommand(commandUrl: String, commandRequest: CommandRequest): Boolean = runBlocking {
        // Only IntegrationServerError becomes CommandProcessingException; other exceptions, such
        // as a network failure on the secondary server, propagate unchanged. Any status other than
        // "success" returns false, including null or a final "inProgress".
        try {
            val commandHandler = try {
                // An error envelope from the primary server also causes the command to be posted
                // again to the secondary one.
                perform<CommandHandler>(primaryUrl, HttpMethod.Post, commandUrl) { setBody(commandRequest) }
            } catch (e: Exception) {
                perform<CommandHandler>(secondaryUrl, HttpMethod.Post, commandUrl) { setBody(commandRequest) }
            }
                .result
                ?: throw IntegrationServerError.WrongResponse(" can't get command handler")
            // Check result of executing cloud command
            checkCommandResult(commandResultHandler = commandHandler) == "success"
        } catch (e: IntegrationServerError) {
            log.error(e) { "Exception from Integration Server during execute cloud command | " }
            throw CommandProcessingException()
        }
    }

    /**
     * Polls up to five times and returns the first status other than "inProgress"; a missing
     * result returns null. For example, the sequence inProgress, inProgress, success returns
     * "success" after two 5 s waits, while five inProgress replies return "inProgress". Each poll
     * falls back on its own, and an exception from the secondary server propagates.
     */
    private suspend fun checkCommandResult(commandResultHandler: CommandHandler): String? {

        val uri = "api/console/get_command_result/"
        val maxAttempts = 5

        var commandStatus: String? = null
        for(i in 0..< maxAttempts) {
            // falls back to the secondary server when the primary request fails
            val response = try {
                requestCommandResult(primaryUrl, uri, commandResultHandler)
            } catch (_: Exception) {
                requestCommandResult(secondaryUrl, uri, commandResultHandler)
            }

            commandStatus = response.result?.commandStatus
            if (commandStatus != "inProgress") {
                return commandStatus
            }

            // Skips the wait after the last attempt, since no further poll follows.
            if (i < maxAttempts -1) {
                delay(recheckCommandResultDelay)
            }
        }

        return commandStatus
    }

    /**
     * Sends the handler as a POST body through perform, so an envelope error raises the matching
     * IntegrationServerError.
     */
    private suspend fun requestCommandResult(
        host: String,
        path: String,
        commandHandler: CommandHandler
    ): ServerResponse<CommandResult> = perform<CommandResult>(host, HttpMethod.Post, path) { setBody(commandHandler) }

    private fun setDisarmPermission(disarmPermission: Boolean) {
        hasDisarmPermission.set(disarmPermission)
    }

    /**
     * Stays set only until the next ten-minute refresh, which overwrites it with the server's
     * answer.
     */
    override fun disarmPermissionReceived() {
        setDisarmPermission(true)
    }

    override fun revokeDisarmPermission() {
        setDisarmPermission(false)
    }

    override fun getDisarmPermission(): Boolean {
        return hasDisarmPermission.get()
    }

    private fun getCurrentDisarmPermissionFromServer() {
        // Called from the refresh loop, which never stops on a failure because this call always
        // returns a Boolean.
        setDisarmPermission(getDisarmPermissionFromServer())
    }

    private fun getDisarmPermissionFromServer(): Boolean {
        val path = "api/console/get_disarm_permission"
        // Falls back to the secondary server if the main one fails; any remaining failure means no permission.
        return runBlocking {
            try {
                val result = try {
                    perform<Boolean>(primaryUrl, HttpMethod.Get, path) {}
                } catch (_: Exception) {
                    perform<Boolean>(secondaryUrl, HttpMethod.Get, path) {}
                }
                // A null result also counts as no permission.
                result.result ?: false
            } catch (_: Exception) {
                false
            }
        }
    }
}
