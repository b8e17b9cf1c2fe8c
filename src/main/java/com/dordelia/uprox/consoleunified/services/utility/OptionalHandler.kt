package com.dordelia.uprox.consoleunified.services.utility

/**
 * Callbacks for a present or absent value; either may be left null.
 */
class OptionalHandler<T> {
    var onPresent: ((T) -> Unit)? = null
    var onEmpty: (() -> Unit)? = null
}
