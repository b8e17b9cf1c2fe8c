package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import io.ktor.client.request.HttpRequestBuilder

/**
 * Does nothing, for use where a request builder block is required.
 */
object IntegrationServerServicePerform2 : (HttpRequestBuilder) -> Unit{
    override fun invoke(builder: HttpRequestBuilder) {
        // Leaves the request unchanged.
    }


}
