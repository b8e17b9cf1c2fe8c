/*
 * Single-byte masks over one flags byte: top bit, next bit, and the low six bits.
 */
package com.dordelia.uprox.consoleunified.domain.p54.constants;

import lombok.Getter;

@Getter
public enum FlagComandsP54 {
    ENCRYPT(0x80),
    USN(0x40),
    PAGE_MASK(0x3f);

    private final byte id;

    FlagComandsP54(int id) {
        this.id = (byte) id;
    }

}
