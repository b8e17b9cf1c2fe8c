/*
 * Builds the request that asks a device to read a span of EEPROM, and wraps it for sending.
 * getInfo lays out six bytes: the controller type as two little-endian bytes, the subcommand id,
 * the start address as two little-endian bytes, and the byte count. It pairs these with the IOCTL
 * command and usn. getEncryptedMessage rebuilds that payload on each call and passes it with
 * packetId to MessageP54Encoder.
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
public class GetEEPROMCommand {
    protected static final CommandsM8648 command = CommandsM8648.CMD_IOCTL;
    /**
     * Declared as a byte but converted as a short, so it is sign-extended first, and both header
     * bytes come from that widened value.
     */
    protected static final byte controllerType = -101;
    protected static final SubCommandsM8648 subCommand = SubCommandsM8648.IO_GET_EEPROM;

    private final short address;
    private final byte bytesNumber;

    private final long packetId;
    private final long usn;

    public GetEEPROMCommand(final short address, final byte bytesNumber, long packetId, long usn) {
        this.address = address;
        this.bytesNumber = bytesNumber;
        this.packetId = packetId;
        this.usn = usn;
    }

    public MessageP54Information getInfo() {
        byte[] info = new byte[6];
        byte[] type = BytesOperations.convertShortToByteArray(controllerType, ByteOrder.LITTLE_ENDIAN);
            int pos = 0;
        info[pos++] = type[0];
        info[pos++] = type[1];
        info[pos++] = subCommand.getId();

        // For example, address 0x0123 becomes 0x23 then 0x01, low byte first, as LITTLE_ENDIAN
        // asks.
        byte[] addressInBytes = BytesOperations.convertShortToByteArray(address, ByteOrder.LITTLE_ENDIAN);
        info[pos++] = addressInBytes[0];
        info[pos++] = addressInBytes[1];

        info[pos++] = bytesNumber;

        return new MessageP54Information(command, usn, info);
    }

    public byte[] getEncryptedMessage() {
        return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
    }
}
