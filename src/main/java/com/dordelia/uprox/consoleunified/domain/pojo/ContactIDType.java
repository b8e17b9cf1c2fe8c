/*
 * Enumerates three Contact ID message kinds: events and two heartbeat kinds.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

public enum ContactIDType {
    EVENT,
    HEARTBEAT,
    INTERIOR_HEARTBEAT
}
