/*
 * Lists three event type constants with no behaviour attached.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

public enum EventType {
    SURGARD,
    EXTENDED,
    ONLY_FOR_TRANSLATE
}
