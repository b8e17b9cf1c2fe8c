/*
 * Runs a suspending block as a restartable background job: each attempt runs as a child coroutine,
 * and a failure restarts it after a pause. The loop ends when the block returns normally, when the
 * attempt is cancelled, or when the outer job stops. onCompletion is reported once per attempt.
 */
package com.dordelia.uprox.consoleunified.services.utility

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun CoroutineScope.launchDaemon(
    restartTimeout: Duration = 1.minutes,
    onCompletion: (cause: Throwable?) -> Unit = {},
    mainBlock: suspend CoroutineScope.() -> Unit
): Job = launch {
    var mustContinue: Boolean = true
    var delayBeforeStart: Boolean = false
    while (this.isActive && mustContinue) {
        try {
            // coroutineScope returns only after the launched child finishes, so each loop pass
            // waits for one attempt, and a child failure is rethrown here into the catch below.
            val job = coroutineScope {
                return@coroutineScope launch {
                    // The first attempt starts at once; later ones wait restartTimeout (one minute
                    // by default) first.
                    if (delayBeforeStart) delay(restartTimeout)
                    delayBeforeStart = true
                    mainBlock()
                    mustContinue = false
                }.also {
                    // Called after every attempt, with null on success or the failure or
                    // cancellation cause.
                    it.invokeOnCompletion { ex ->
                        onCompletion(ex)
                    }
                }
            }
            // A child cancelled without failing lets coroutineScope return normally, so this stops
            // the daemon instead of restarting it.
            if (job.isCancelled) {
                mustContinue = false
            }
        } catch (e: Exception) {
            // restart the main block after a failure
            mustContinue = true
        }
    }
}
