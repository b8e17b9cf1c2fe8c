/*
 * Records the newest event time for one panel on each path, cloud or direct, and judges whether a
 * path is online from it. Two flags record which communication notice, restore or trouble, was
 * last sent.
 */
package com.dordelia.uprox.consoleunified.domain.pojo

import java.util.concurrent.atomic.AtomicBoolean

data class PanelStatus(val serial: Long, var mainChannel: EventSource) {
    private var directLastReceivedEvent = 0L
    private var cloudLastReceivedEvent = 0L

    private val communicationRestoredSent = AtomicBoolean(false)
    private val communicationTroubleSent = AtomicBoolean(false)

    /**
     * Keeps the maximum, so a late and older event never moves the time back; any other source is
     * ignored.
     */
    fun trackFromDestination(eventSource: EventSource, eventTime: Long) {
        when (eventSource) {
            EventSource.CLOUD -> cloudLastReceivedEvent = cloudLastReceivedEvent.coerceAtLeast(eventTime)
            EventSource.DIRECT -> directLastReceivedEvent = directLastReceivedEvent.coerceAtLeast(eventTime)
            else -> return
        }

    }

    /**
     * Each of these calls sets its own flag and clears the other.
     */
    fun sendCommunicationRestore() {
        communicationRestoredSent.set(true)
        communicationTroubleSent.set(false)
    }

    fun sendCommunicationTrouble() {
        communicationTroubleSent.set(true)
        communicationRestoredSent.set(false)
    }

    val isCommunicationRestoreSent: Boolean get() = communicationRestoredSent.get()
    val isCommunicationTroubleSent: Boolean get() = communicationTroubleSent.get()

    /**
     * With a timeout of 5000 and the last event 3000 ms ago, the path is online; a path still at 0
     * reads offline.
     */
    fun isOnline(timeout: Long, eventSource: EventSource) = System.currentTimeMillis() - timeout < getTimeOfLastEvent(eventSource)

    private fun getTimeOfLastEvent(eventSource: EventSource): Long = when(eventSource) {
        EventSource.CLOUD -> cloudLastReceivedEvent
        EventSource.DIRECT -> directLastReceivedEvent
        else -> 0L
    }
}
