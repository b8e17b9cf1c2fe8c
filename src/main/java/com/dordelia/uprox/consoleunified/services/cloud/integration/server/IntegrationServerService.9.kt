package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

@Service
@ConditionalOnProperty(name = ["maks.integration.server.on"], havingValue = "true")
class IntegrationServerService: IIntegrationServerService,
    CoroutineScope by CoroutineScope(Job() + Dispatchers.IO + CoroutineName("Prox integration service scope:")) {

    companion object

    private val log: KLogger = KotlinLogging.logger {}

    private var hasDisarmPermission = AtomicBoolean(false)

    private fun setDisarmPermission(disarmPermission: Boolean) {
        hasDisarmPermission.set(disarmPermission)
    }

    /**
     * One first attempt plus up to 3 retries on exceptions, timeouts and 5xx responses, with a
     * fixed 2000 ms pause. If the 5000 ms timeout applies per attempt, that is at most 4 × 5 s + 3
     * × 2 s = 26 s.
     */
    private fun HttpRequestRetryConfig.configureRetry() {
        maxRetries = 3
        retryOnException(maxRetries = 3, retryOnTimeout = true)
        retryOnServerErrors(3)
        // fixed pause between attempts
        delayMillis { 2000L }
    }

    private fun HttpTimeoutConfig.configureTimeout() {
        requestTimeoutMillis = 5000
    }

    private fun ContentEncodingConfig.configureContentEncoding() {
        gzip()
    }

    private fun JsonBuilder.configureJson() {
        // Unknown fields in responses are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        isLenient = true
    }

    private fun ContentNegotiationConfig.configureContentNegotiation() {
        json(Json{ this.configureJson() })
    }

    private fun HttpClientConfig<*>.configureClient() {
        install(HttpRequestRetry) { this.configureRetry() }
        install(HttpTimeout) { this.configureTimeout() }
        install(ContentEncoding) { this.configureContentEncoding() }
        install(ContentNegotiation) { this.configureContentNegotiation() }
    }

    @Serializable
    private data class CommandRequest(val panelSerial: Long, val groupIndex: Short)

    @Serializable
    private data class CommandHandler(val commandHandler: String)

    override fun executeCloudArmCommand(panelSerial: Long?, group: Short?): Boolean {
        /**
         * The !! operators throw NullPointerException when either argument is null, before any
         * request is made.
         */
        return executeCloudArmCommand(panelSerial!!, group!!)
    }

    override fun executeCloudDisarmCommand(panelSerial: Long?, group: Short?): Boolean {
        // The !! operators throw NullPointerException when either argument is null, before any
        // request is made.
        return executeCloudDisarmCommand(panelSerial!!, group!!)
    }

}
