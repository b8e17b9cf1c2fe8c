package com.dordelia.uprox.consoleunified.domain.p54.constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Status codes are matched as single bytes. Unlisted codes such as 0x01, 0x0E and 0x11 map to
 * ERROR_UNKNOWN.
 */
public enum M8648Error {
    ERR_OK(0x00),
    ERR_ILLCMD(0x02),
    ERR_BOUND(0x03),        // data or slave address it too small (or too large)
    ERR_LOG(0x04),          // err at log processing
    ERR_UNKCMD(0x05),       // unknown command
    ERR_UNKCARD(0x06),      // card not found
    ERR_FULL(0x07),         // requested page is full
    ERR_TIMEOUT(0x08),      // time was expired during command processing
    ERR_ACK(0x09),          // Commit failed
    ERR_NOTVIRGIN_OR_INCOMPLETE_OLD(0x0A),     // applicable after update only and deprecated for a times
    ERR_MODE_OR_ILLREPID_OLD(0x0B),            // deprecated
    ERR_BUSY(0x0C),          // temporary error for next try
    ERR_ILLMEDIA(0x0D),      // target media is not allowed
    ERR_ILLDST(0x0F),        // illegal block for copy operation
    ERR_SKIPPED(0x10),       // not an error; command was skipped
    ERR_UNIMPLEMENTED(0x12), // feature is not implemented yet
    ERR_UNKADDR(0x13),       // unknown command address
    ERR_NOMEMORY(0x14),      // no memory for allocation
    ERR_UNKMEDIA(0x15),      // unknown copy op target media
    ERR_WRONGID(0x16),     // bad ID
    ERR_NOTFOUND(0x17),    // not found
    ERR_EXIST(0x18),       // already exist
    ERR_TBL_DAMAGED(0x19), // internal error: table destroyed
    ERR_ILL_USER_CODE(0x1A),
    ERR_ILL_GROUP(0x1B),
    ERR_PERMISSION(0x1C),  // permission denied
    ERR_ARMED(0x1D),
    ERR_WRONGCRC(0x1E),
    ERR_INCOMPLETE(0x1F),
    ERR_ILLREPID(0x20),
    ERR_ARMIMPOSSIBLE(0x21),
    ERR_PHONE_NUMBER(0x22),
    ERR_DUPLICATE_PHONE_NUMBER(0x23),
    ERR_EEPROM_WRITE_ERR(0x24),
    ERR_UNKNOWN_KEY(0x25), // PPK.DST_STATUS is write-protected
    /**
     * Also registered in ERRORS, so a reported code of 0x64 and an unlisted code both come back as
     * ERROR_UNKNOWN.
     */
    ERROR_UNKNOWN(0x64);

    private static final Map<Byte, M8648Error> ERRORS = new HashMap<>();

    static {
        for (M8648Error type : values()) {
            ERRORS.put(type.getId(), type);
        }
    }

    private final byte id;

    M8648Error(int id) {
        this.id = (byte) id;
    }

    /**
     * Only the low 8 bits of id count. getById(0x105) gives ERR_UNKCMD (0x05), and getById(-1)
     * looks up 0xFF, which is unlisted, so it gives ERROR_UNKNOWN. Never returns null.
     */
    public static M8648Error getById(int id) {
        return Optional.ofNullable(ERRORS.get((byte) id)).orElse(ERROR_UNKNOWN);
    }

    public byte getId() {
        return id;
    }
}
