/*
 * Builds the IOCTL request that asks a device for its session id, and turns it into the bytes to
 * send. The payload is only the two-byte controller type and the subcommand id. getInfo is
 * private, so callers reach it only through getEncryptedMessage, which adds packetId via
 * MessageP54Encoder.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.nio.ByteOrder;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class GetSessionIdCommand {

    private static final CommandsM8648 command = CommandsM8648.CMD_IOCTL;
    private static final SubCommandsM8648 subCommand = SubCommandsM8648.IO_GET_SESSION_ID;
    private static final byte controllerType = -101;

    private long packetId;
    private long usn;

    private MessageP54Information getInfo() {
        byte[] info = new byte[3];
        byte[] type = BytesOperations.convertShortToByteArray(controllerType, ByteOrder.LITTLE_ENDIAN);
        info[0] = type[0];
        info[1] = type[1];
        info[2] = subCommand.getId();

        return new MessageP54Information(command, usn, info);
    }

    public byte[] getEncryptedMessage() {
        return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
    }
}
