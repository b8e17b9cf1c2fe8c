/*
 * Builds the IOCTL request that asks a device for its state. getInfo writes five bytes: the
 * controller type as two little-endian bytes, the subcommand id, then lo and hi.
 * getEncryptedMessage rebuilds them on every call and passes them with packetId to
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
public class GetStateCommand {
    private static final CommandsM8648 command = CommandsM8648.CMD_IOCTL;
    private static final SubCommandsM8648 subCommand = SubCommandsM8648.IO_GET_STATE;
    private static final byte controllerType = -101;

    private long packetId;
    private long usn;
    /**
     * Copied unchanged into payload bytes 3 and 4, lo first, and sent as 0 when the builder leaves
     * them unset.
     */
    private byte lo, hi;

    public MessageP54Information getInfo() {
        byte[] info = new byte[5];
        byte[] type = BytesOperations.convertShortToByteArray(controllerType, ByteOrder.LITTLE_ENDIAN);
        info[0] = type[0];
        info[1] = type[1];
        info[2] = subCommand.getId();
        info[3] = lo;
        info[4] = hi;

        return new MessageP54Information(command, usn, info);
    }

    public byte[] getEncryptedMessage() {
        return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
    }
}
