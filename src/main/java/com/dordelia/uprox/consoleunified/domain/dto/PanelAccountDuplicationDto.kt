/*
 * Pairs an account with a set of serials, and can be built from a map entry.
 */
package com.dordelia.uprox.consoleunified.domain.dto

data class PanelAccountDuplicationDto(val account: String, val serials: Set<Long>) {
    constructor(entry: Map.Entry<String, Set<Long>>) : this(entry.key, entry.value)
}
