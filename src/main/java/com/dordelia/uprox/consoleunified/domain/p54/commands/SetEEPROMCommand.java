/*
 * Builds the payload of an IOCTL request that writes a block of bytes into a device's EEPROM. It
 * then hands the payload, with the packet id, to MessageP54Encoder to get the bytes to send. Each
 * instance is immutable and describes one packet of a write that may span several packets, with
 * the last flag marking the final one. getEncryptedMessage calls getInfo, so the payload is
 * rebuilt on every call.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.nio.ByteOrder;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SetEEPROMCommand {

    protected static final CommandsM8648 command = CommandsM8648.CMD_IOCTL;
    protected static final byte controllerType = (byte) 0x9b;
    protected static final SubCommandsM8648 subCommand = SubCommandsM8648.IO_SET_EEPROM;

    private final short address;
    private final byte bytesNumber;
    private final long packetId;
    private final long usn;
    private final boolean last;
    private final byte[] data;

    public MessageP54Information getInfo() {
        // The payload has seven fixed bytes: controller type (2), sub-command, continuation flag,
        // address (2) and byte count. The data follows them, so 4 data bytes give an 11-byte
        // array.
        var info = new byte[7 + data.length];
        var i = 0;
        var type = BytesOperations.convertShortToByteArray(controllerType, ByteOrder.LITTLE_ENDIAN);

        info[i++] = type[0];
        info[i++] = type[1];
        info[i++] = subCommand.getId();
        // 0 for the last packet, 1 otherwise
        if (last) {
            info[i++] = (byte) 0;
        } else {
            info[i++] = (byte) 1;
        }

        var addressInBytes = BytesOperations.convertShortToByteArray(address, ByteOrder.LITTLE_ENDIAN);
        info[i++] = addressInBytes[0];
        info[i++] = addressInBytes[1];
        // bytesNumber is written as given and is not derived from data.length.
        info[i++] = bytesNumber;
        System.arraycopy(data, 0, info, i, data.length);

        return new MessageP54Information(command, usn, info);
    }

    public byte[] getEncryptedMessage() {
        return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
    }
}
