/*
 * Builds the IOCTL request that commits EEPROM for a session. getInfo writes the two-byte
 * controller type, the subcommand id and the first two session-id bytes into a five-byte payload.
 * getEncryptedMessage passes that payload with packetId to MessageP54Encoder. No Lombok is used
 * here, so the explicit constructor is the only way to set the fields.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.nio.ByteOrder;

public class IoCommitEEPROMCommand {
    protected static final CommandsM8648 command = CommandsM8648.CMD_IOCTL;
    protected static final byte controllerType = -101;
    protected static final SubCommandsM8648 subCommand = SubCommandsM8648.IO_COMMIT_EEPROM;

    private final long packetId;
    private final long usn;
    private final byte[] sessionId;

    public IoCommitEEPROMCommand(long packetId, long usn, byte[] sessionId) {
        this.packetId = packetId;
        this.usn = usn;
        this.sessionId = sessionId;
    }

    public MessageP54Information getInfo() {
        byte[] info = new byte[5];
        byte[] type = BytesOperations.convertShortToByteArray(controllerType, ByteOrder.LITTLE_ENDIAN);
        info[0] = type[0];
        info[1] = type[1];
        info[2] = subCommand.getId();
        // sessionId must hold at least two bytes, or this throws ArrayIndexOutOfBoundsException,
        // and any further bytes are ignored.
        info[3] = sessionId[0];
        info[4] = sessionId[1];

        return new MessageP54Information(command, usn, info);
    }

    public byte[] getEncryptedMessage() {
        return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
    }
}
