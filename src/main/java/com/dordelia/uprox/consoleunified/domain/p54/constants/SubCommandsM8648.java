/*
 * Maps each one-byte subcommand code to a named constant, so a received byte can be resolved to
 * its command and an outgoing command can supply its byte. Codes are stored narrowed to byte, and
 * a static map built once at class load serves every lookup.
 */
package com.dordelia.uprox.consoleunified.domain.p54.constants;

import com.dordelia.uprox.consoleunified.domain.exceptions.p54.NoSuchCommandProtocolException;

import java.util.HashMap;
import java.util.Map;

public enum SubCommandsM8648 {
    IO_COMMAND_UNKNOWN(0x00),
    IO_GET_STATE(0x01),
    IO_REPLY_STATE(0x02),
    IO_ARM_CONFIRM(0x03),
    IO_GET_LOG(0x04),
    IO_GET_LOG1(0x05),
    IO_REPLY_LOG(0x06),
    IO_ARM(0x07),
    IO_DISARM(0x08),
    IO_SET_EEPROM(0x09),
    IO_GET_EEPROM(0x0A),
    IO_REPLY_EEPROM(0x0B),
    IO_SET_LOG_UID(0x0C),
    IO_NOTIFY_LOG(0x0D),
    IO_KTS_CONFIRM(0x0E),
    IO_NOTIFY_LOG_DPSK(0x0F),
    IO_REPLY_STATE_EX(0x10),
    IO_GET_SESSION_ID(0x11),
    IO_REPLY_SESSION_ID(0x12),
    IO_SET_TEXT(0x13),
    IO_ARM_CTL(0x14),
    IO_REMOTE_ARM(0x15),
    IO_SET_NEW_SERVER_IP(0x16),
    /**
     * Listed out of numeric order; the lookup map is keyed by value, so a constant's position in
     * the list does not matter.
     */
    IO_53_CHANGE_IPSERVERS_AND_PORTS((byte) 0x2C),
    IO_NOTIFY_STATE(0x17),
    IO_WR_START(0x18),
    IO_WR_CLEAR(0x19),
    IO_WR_ADD_GID(0x1A),
    IO_WR_NOTIFY_ENABLE(0x1B),
    IO_WR_NOTIFY_REG(0x1C),
    IO_WR_NOTIFY_STS(0x1D),
    IO_WR_HEARTBEAT(0x1E),
    IO_WR_DONE(0x1F),
    IO_FIRMWARE_UPLOAD(0x20),
    IO_FIRMWARE_UPGRADE(0x21),
    IO_COMMIT_EEPROM(0x22),
    IO_GET_SESSION_KEY(0x23),
    IO_NOTIFY_SESSION_KEY(0x24),
    IO_KEY_FIRMWARE_UPLOAD(0x25),
    IO_KEY_FIRMWARE_UPGRADE(0x26),
    IO_KEY_COMMIT_EEPROM(0x27),
    IO_KEY_SET_NEW_KEY(0x28),
    IO_KEY_FIRMWARE_UPGRADE_ONLINE(0x29),
    IO_GET_CRC_EEPROM_ALT(0x2A),
    IO_REPLY_CRC_EEPROM_ALT(0x2B),
    IO_NOTIFY_LOG_EX1((byte) 0x2F);

    private static final Map<Byte, SubCommandsM8648> subCommands = new HashMap<>();

    static {
        for (SubCommandsM8648 subCommand : values()) {
            // Every code is distinct, so no entry overwrites another; a repeated code would leave
            // only the later constant findable.
            subCommands.put(subCommand.id, subCommand);
        }
    }

    private final byte id;

    SubCommandsM8648(byte id) {
        this.id = id;
    }

    /**
     * Int codes keep only their low eight bits, so codes above 0xFF would collide.
     */
    SubCommandsM8648(int id) {
        this((byte) id);
    }

    public static SubCommandsM8648 getSubCommand(byte id) throws NoSuchCommandProtocolException {
        // An unmatched byte yields IO_COMMAND_UNKNOWN (code 0x00) instead of null.
        if (!subCommands.containsKey(id)) {
            return IO_COMMAND_UNKNOWN;
        }
        return subCommands.get(id);
    }

    public byte getId() {
        return id;
    }
}
