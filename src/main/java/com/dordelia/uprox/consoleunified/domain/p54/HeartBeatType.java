/*
 * Payload kinds that HeartBeatData chooses from a payload's first byte and its length.
 */
package com.dordelia.uprox.consoleunified.domain.p54;

public enum HeartBeatType {
    SPECIAL,
    WITHOUT_ACCOUNT,
    WITH_TWO_BYTE_ACCOUNT,
    WITH_FOR_BYTE_ACCOUNT,
    UNKNOWN
}
