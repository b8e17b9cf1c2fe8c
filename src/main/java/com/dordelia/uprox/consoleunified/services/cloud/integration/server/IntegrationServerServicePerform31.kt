package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

class IntegrationServerServicePerform31(private val service:IntegrationServerService): (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        // append adds a value, so a header already present ends up with two values.
        headers.append(HttpHeaders.Authorization,service.token)
        headers.append("alarm_station_id",service.authInfo)
    }
}
