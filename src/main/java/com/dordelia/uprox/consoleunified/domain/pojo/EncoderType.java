/*
 * Enumerates the three output encodings: SURGARD, XML and SIA_DC_09.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

public enum EncoderType {
    SURGARD,
    XML,
    SIA_DC_09
}
