package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Runs block until it completes without error, waiting between attempts; cancellation is rethrown.
internal suspend inline fun CoroutineScope.retryingOnException(
    service: IntegrationServerService,
    crossinline block: suspend () -> Unit
) {
    while (isActive) {
        try {
            block()
            return
        } catch (ce: CancellationException) {
            // Caught before Throwable, so a cancellation ends the loop and is never retried.
            throw ce
        } catch (t: Throwable) {
            // Any other failure is dropped and retried after the delay, with no attempt limit.
            delay(service.retyingOnExceptionDelay)
        }
    }
}
