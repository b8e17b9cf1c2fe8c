/*
 * Enumerates the protocol's command codes as single bytes. It resolves a received byte back to its
 * constant through a map built once when the enum loads, and an unknown byte raises
 * NoSuchCommandProtocolException.
 */
package com.dordelia.uprox.consoleunified.domain.p54.constants;

import com.dordelia.uprox.consoleunified.domain.exceptions.p54.NoSuchCommandProtocolException;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum CommandsM8648 {

    CMD_GETSTATE(0x04),

    CMD_REPLYSTATE(0x73),

    CMD_SETSTATE(0x2e),

    CMD_GETTYPE(0x02),

    CMD_REPLYTYPE(0x71),

    CMD_IOCTL(0x91),

    CMD_IOCTL_REPLY(0x92),

    CMD_ACK(0x80),

    CMD_OK(0x81),

    CMD_FAIL(0x82),

    CMD_POLL_MODE(0xB0),

    CMD_NOTIFY_MODE(0xB1),

    CMD_HEARTBEAT(0xB4),

    CMD_GET_MAX_PKT_SIZE(0xBB),

    CMD_REPLY_MAX_PKT_SIZE(0xBC),

    CMD_SET_DEFAULT_KEY(0xBD),
    CMD_SET_NEW_KEY(0xBE),

    CMD_GROUP_INFO(0xC5),

    CMD_GROUP_INFO_SHORT(0xc6),

    CMD_GET_GROUP_INFO(0xc7),

    CMD_GETSTATE_EX2(0xE6),

    CMD_REPLYSTATE_EX2(0xE7),

    CMD_NTF_STATE_EX2(0xE8),

    CMD_ENC_REQUEST(0x3C),

    CMD_ENC_REPLY(0x3D),

    CMD_KBD_CODE_ANNOUNCE(0x3E),

    CMD_NOTIFY_CONFIG(0x3F),

    CMD_SETSTATE_EX(0xCE),

    CMD_SETFACTORYSETTINGS(0xA0),

    CMD_SETFACTORYSETTINGS_EX(0xD4);


    /**
     * The map is built after all constants exist. Collectors.toMap fails class initialisation on a
     * duplicate id, so each new code must be unique.
     */
    private static final Map<Byte, CommandsM8648> COMMANDS = Stream.of(CommandsM8648.values())
            .collect(Collectors.toMap(CommandsM8648::getId, Function.identity()));


    private final byte id;

    /**
     * Lets constants use int literals: the cast keeps the low 8 bits, so 0x91 is stored as the
     * byte -111. It then delegates to the byte constructor that Lombok generates.
     */
    CommandsM8648(int id) {
        this((byte) id);
    }

    public static CommandsM8648 getById(byte id) {
        // The byte is boxed to Byte for the lookup, so it matches keys by exact signed value.
        return Optional.ofNullable(COMMANDS.get(id))
               .orElseThrow(() -> new NoSuchCommandProtocolException(
                       "MessageP54Information set [%s] doesn't contain messageP54Information [%s]"
                               .formatted(CommandsM8648.class, BytesOperations.byteToHex(id))));
    }
}
