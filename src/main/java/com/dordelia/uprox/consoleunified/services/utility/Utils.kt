/*
 * Registers callbacks for an Optional's present and empty cases, then runs the one that matches.
 */
package com.dordelia.uprox.consoleunified.services.utility

import java.util.Optional

class OptionalHandler<T> {
    var onPresent: ((T) -> Unit)? = null
    var onEmpty: (() -> Unit)? = null

    fun ifPresent(callback: (T) -> Unit) {
        onPresent = callback
    }
    fun ifEmpty(callback: () -> Unit) {
        onEmpty = callback
    }
}

inline fun <T> Optional<T>.handle(block: OptionalHandler<T>.() -> Unit) {
    val handler = OptionalHandler<T>().apply(block)
    // Only the last callback set for each case runs, and an unset one is skipped.
    if (this.isPresent) handler.onPresent?.invoke(this.get())
    else handler.onEmpty?.invoke()
}
