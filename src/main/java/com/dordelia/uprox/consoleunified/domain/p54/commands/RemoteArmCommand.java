/*
 * Builds the IOCTL request that arms a group remotely. getInfo writes ten bytes: the controller
 * type as two little-endian bytes, the subcommand id, two session-id bytes, the group as two
 * little-endian bytes, then three user-code bytes. getEncryptedMessage rebuilds these on each call
 * and encodes them with packetId through MessageP54Encoder.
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
public class RemoteArmCommand {
    private static final CommandsM8648 command = CommandsM8648.CMD_IOCTL;
    private static final SubCommandsM8648 subCommand = SubCommandsM8648.IO_REMOTE_ARM;
    private static final byte controllerType = -101;

    private long packetId;
    private long usn;
    private byte[] sessionId;
    /**
     * Only the first two sessionId bytes and the first three userCode bytes are read, so shorter
     * arrays throw ArrayIndexOutOfBoundsException and longer ones are cut off.
     */
    private byte[] userCode;
    private short group;

    public MessageP54Information getInfo() {
        byte[] info = new byte[10];
        byte[] type = BytesOperations.convertShortToByteArray(controllerType, ByteOrder.LITTLE_ENDIAN);
        info[0] = type[0];
        info[1] = type[1];
        info[2] = subCommand.getId();
        info[3] = sessionId[0];
        info[4] = sessionId[1];

        // For example, group 5 goes out as 0x05 then 0x00, low byte first.
        byte[] groupNumber = BytesOperations.convertShortToByteArray(group, ByteOrder.LITTLE_ENDIAN);
        info[5] = groupNumber[0];
        info[6] = groupNumber[1];

        info[7] = userCode[0];
        info[8] = userCode[1];
        info[9] = userCode[2];

        return new MessageP54Information(command, usn, info);
    }

    public byte[] getEncryptedMessage() {
        return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
    }
}
