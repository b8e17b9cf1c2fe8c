package com.dordelia.uprox.consoleunified.services.cloud.integration.server

object IntegrationServerServicePerform6 : () -> String {
    /**
     * Message prefix; the trailing separator lets failure details be appended.
     */
    override fun invoke() = "Can't convert response from Integration Server | "
}
