/*
 * Builds the IOCTL request that commits a server key and a panel key to EEPROM. The payload is the
 * two-byte controller type and the subcommand id, followed by serverKey and then panelKey back to
 * back, so its length follows both key lengths. getEncryptedMessage rebuilds it on each call and
 * encodes it with packetId through MessageP54Encoder.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.nio.ByteOrder;

import lombok.AllArgsConstructor;

/**
 * The generated constructor takes only the instance fields, in declaration order: packetId, usn,
 * serverKey, panelKey.
 */
@AllArgsConstructor
public class IoKeyCommitEEPROMCommand {
    protected static final CommandsM8648 command = CommandsM8648.CMD_IOCTL;
    protected static final byte controllerType = -101;
    protected static final SubCommandsM8648 subCommand = SubCommandsM8648.IO_KEY_COMMIT_EEPROM;

    private final long packetId;
    private final long usn;
    private final byte[] serverKey;
    private final byte[] panelKey;

    public MessageP54Information getInfo() {
        byte[] info = new byte[2 + 1 + serverKey.length + panelKey.length];
        byte[] type = BytesOperations.convertShortToByteArray(controllerType, ByteOrder.LITTLE_ENDIAN);
        info[0] = type[0];
        info[1] = type[1];
        info[2] = subCommand.getId();

        // With, say, two 16-byte keys the payload is 35 bytes: serverKey fills offsets 3 to 18 and
        // panelKey starts at 19.
        int dest  = 3;
        System.arraycopy(serverKey, 0, info, dest, serverKey.length);
        dest += serverKey.length;
        System.arraycopy(panelKey, 0, info, dest, panelKey.length);

        return new MessageP54Information(command, usn, info);
    }

    public byte[] getEncryptedMessage() {
        return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
    }
}
