/*
 * Builds outgoing P54 frames in the layout MessageP54Decoder parses. The command is first wrapped
 * with its length, an optional USN and its own CRC, that block is encrypted, and the result is
 * framed with the magic byte, addresses, flags, a four-byte packet id, the body length, a header
 * CRC and a CRC over the encrypted body. Replies reuse the packet id of the request they answer.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.ConstantsP54;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.p54.Crc16;
import com.dordelia.uprox.consoleunified.utils.p54.MessageCrypt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MessageP54Encoder {

    /**
     * Passes the request's destination as source and its source as destination, so the reply goes
     * back to the sender under the same packet id.
     */
    public byte[] replyMessageWithCommand(final MessageP54 inputPacket, final MessageP54Information messageP54Information) {
        return patternMessageWithCommand(inputPacket.getPacketId(), messageP54Information, inputPacket.getDestination(), inputPacket.getSource());
    }

    /**
     * Uses the fixed address pair 0x7f as source and 0x01 as destination with a caller-chosen
     * packet id.
     */
    public byte[] createRequestToDevice(final MessageP54Information messageP54Information, final long packetId) {
        return patternMessageWithCommand(packetId, messageP54Information, (byte) 0x7f, (byte) 0x01);
    }

    private byte[] patternMessageWithCommand(final long packetId, final MessageP54Information command, final byte source, final byte destination) {
        // A USN of 0 means none: no USN bytes are written and the flags byte is 0x81.
        boolean hasUsn = command.getUsn() != 0L;

        byte[] messageCommandBody = command.getMessage();
        // Its byte order comes from the helper, not from the buffer's little-endian setting.
        byte[] crc = BytesOperations.convertShortToByteArray(Crc16.calculate(messageCommandBody));

        // LITTLE_ENDIAN order for all multi-byte fields
        // first - message length. If USN is present, then its length and the array with usn bytes
        ByteBuffer buffer = ByteBuffer.allocate((hasUsn ? 2 + 7 : 2) + messageCommandBody.length + 2).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) messageCommandBody.length);
        // The extra 7 bytes allocated above hold a one-byte USN length followed by six USN bytes.
        if (hasUsn) {
            byte[] usn = BytesOperations.convertLongToSixBytesHexByteArray(command.getUsn(), ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) usn.length).put(usn);
        }
        buffer.put(messageCommandBody).put(crc);

        // Everything in the inner buffer, length and CRC included, is encrypted, so the outer
        // frame is sized from the encrypted length.
        byte[] bodyArray = MessageCrypt.encryptMessage(buffer.array());

        ByteBuffer buff = ByteBuffer.allocate(ConstantsP54.PACKAGE_HEAD_LENGTH + bodyArray.length + 2).order(ByteOrder.LITTLE_ENDIAN)
                .put(ConstantsP54.MAGIC)
                .put(destination) // receiver
                .put(source) // sender
                .put(hasUsn ? (byte) 0xc1 : (byte) 0x81) // flags byte: 0xc1 when USN is present, 0x81 otherwise
                .put(BytesOperations.convertLongToFourBytesHexByteArray(packetId, ByteOrder.LITTLE_ENDIAN)) // unique id of packet, used to reply on packet
                .putShort((short) bodyArray.length);
        // first 10 bytes - to count header crc
        buff.putShort(Crc16.calculate(buff.array(), 0, 9))
                .put(bodyArray)
                .putShort(Crc16.calculate(bodyArray));

        return buff.array();
    }
}
