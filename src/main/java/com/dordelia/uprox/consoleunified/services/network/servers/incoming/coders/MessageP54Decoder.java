/*
 * Splits received bytes into P54 frames and keeps any undecodable remainder between calls.
 * decodeMessages may first prepend the remainder saved by the previous call, then repeatedly asks
 * decodeMessage for a frame at the start of the buffer, cutting each decoded frame off by its full
 * length until the bytes run out or decoding fails. A frame is accepted only when it starts with
 * the magic byte, is complete, and both its header CRC and body CRC match; its body is then
 * decrypted through MessageCrypt. UtilityClass makes the remainder field static, so it is shared
 * by every caller of the class.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders;

import com.dordelia.uprox.consoleunified.domain.exceptions.p54.CrcPackageProtocolException;
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.ConstantsP54;
import com.dordelia.uprox.consoleunified.domain.p54.constants.FlagComandsP54;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.p54.Crc16;
import com.dordelia.uprox.consoleunified.utils.p54.MessageCrypt;

import jakarta.annotation.Nullable;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Decoder incoming messages to internal domain format
 */
@Slf4j
@UtilityClass
public class MessageP54Decoder {

    /**
     * When incoming data comes through TCP protocol, some of them may be incomplete, or some data (belonging to requests)
     * - sticks together
     * In such cases, when deserialization fails, last content must be saved
     * And next portion of incoming data must be stuck together with last one
     */
    private byte[] previousContentTail;


    /**
     * Decodes incoming message from byte array
     * It can be combination of several messages, or message with incomplete data
     *
     * @param content byte array that was received
     * @return list of decoded messages
     */
    public static List<MessageP54> decodeMessages(byte[] content) {
        List<MessageP54> messages = new LinkedList<>();
        // A saved remainder is either joined in front of the new bytes or dropped; it is cleared
        // in both cases.
        if (previousContentTail != null) {
            content = stickTogetherContents(content);
            previousContentTail = null;
        }
        MessageP54 decodeResult;
        do {
            decodeResult = decodeMessage(content);
            if (decodeResult != null) {
                messages.add(decodeResult);
                // The length of the whole decoded frame, header through body CRC, is how far to
                // advance. Example: 55 bytes holding frames of 30 and 25 bytes decode the first,
                // keep the last 25, decode that one, and return both since 25 is not less than 25.
                int previousMessageLength = decodeResult.getBody().length;
                if (previousMessageLength >= content.length) {
                    return messages;
                }
                content = Arrays.copyOfRange(content, previousMessageLength, content.length);
            } else {
                // Whatever cannot be decoded, whether an incomplete frame or bytes that failed a
                // check, is kept whole for the next call and ends the loop.
                previousContentTail = content;
            }
        } while (decodeResult != null);
        return messages;
    }

    /**
     * Joins only when the saved remainder begins with the magic byte and the new bytes cannot
     * start a frame of their own; otherwise the new bytes are used alone and the remainder is
     * lost.
     */
    private byte[] stickTogetherContents(byte[] content) {
        if (!isNotFirstByteMagic(previousContentTail) && isContentNext(content)) {
            int lengthOfTailContent = previousContentTail.length;
            byte[] unitedContent = new byte[lengthOfTailContent + content.length];
            System.arraycopy(previousContentTail, 0, unitedContent, 0, lengthOfTailContent);
            System.arraycopy(content, 0, unitedContent, lengthOfTailContent, content.length);
            return unitedContent;
        }
        return content;
    }

    /**
     * True when the bytes cannot be a frame start: too short for a header, no magic first byte, or
     * a header CRC that fails or cannot be read. False only when a valid header is present.
     */
    private boolean isContentNext(byte[] content) {
        if (checkFirstByteAndLengthIsWrong(content)) return true;
        try {
            short crcHead = BytesOperations.convertByteArrayToShortBitOperation(content, ConstantsP54.CRC_HEAD_POSITION, ByteOrder.LITTLE_ENDIAN);
            validateCRCHeader(crcHead, content);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private boolean checkFirstByteAndLengthIsWrong(byte[] content) {
        return content.length < ConstantsP54.PACKAGE_HEAD_LENGTH || isNotFirstByteMagic(content);
    }

    private boolean isNotFirstByteMagic(byte[] content) {
        // Null or empty input counts as not starting with the magic byte.
        return content == null || content.length == 0 || content[0] != ConstantsP54.MAGIC;
    }

    /**
     * Returns null for empty, short or non-magic input, for a frame whose declared body is not
     * fully present, and for any exception, which covers CRC mismatches and decryption errors;
     * only the exception path is logged.
     */
    @Nullable
    private MessageP54 decodeMessage(final byte[] content) {
        if (content == null || content.length == 0) return null;
        if (checkFirstByteAndLengthIsWrong(content)) return null;
        try {
            // The header CRC is checked before any field is read, so a bad header yields null.
            short crcHead = BytesOperations.convertByteArrayToShortBitOperation(content, ConstantsP54.CRC_HEAD_POSITION, ByteOrder.LITTLE_ENDIAN);
            validateCRCHeader(crcHead, content);

            byte magicByte = content[ConstantsP54.MAGIC_POSITION];

            byte destination = content[ConstantsP54.DESTINATION_POSITION];

            byte source = content[ConstantsP54.SOURCE_POSITION];

            byte flags = content[ConstantsP54.FLAG_POSITION];
            boolean hasF_Encrypt = (flags & FlagComandsP54.ENCRYPT.getId()) == FlagComandsP54.ENCRYPT.getId();
            boolean hasF_UIN = (flags & FlagComandsP54.USN.getId()) == FlagComandsP54.USN.getId();
            // page number is taken from the flags by the page mask
            short pageNumb = (short) (flags & FlagComandsP54.PAGE_MASK.getId());

            long packetId = BytesOperations.convertByteArrayToLong(content, ConstantsP54.PACKET_ID_POSITION, ConstantsP54.PACKET_ID_LENGTH, ByteOrder.LITTLE_ENDIAN);

            short messageLength = BytesOperations.convertByteArrayToShortBitOperation(content, ConstantsP54.MESSAGE_LENGTH_POSITION, ByteOrder.LITTLE_ENDIAN);

            // The length field is read as unsigned, so declared bodies range from 0 to 65535
            // bytes.
            int bodyLength = Short.toUnsignedInt(messageLength);
            // A frame needs the header, the body and two CRC bytes. Example: a declared body of 20
            // bytes needs at least PACKAGE_HEAD_LENGTH plus 22 bytes, else the frame is treated as
            // incomplete and null is returned without logging.
            if (content.length - ConstantsP54.PACKAGE_HEAD_LENGTH - 2 < bodyLength) return null;
            byte[] messageEncoded = new byte[bodyLength];
            System.arraycopy(content, ConstantsP54.MESSAGE_POSITION, messageEncoded, 0, bodyLength);
            // The body CRC sits right after the body and covers only the still-encrypted body
            // bytes.
            short crcMessage = BytesOperations.convertByteArrayToShortBitOperation(content, ConstantsP54.MESSAGE_POSITION + bodyLength, ByteOrder.LITTLE_ENDIAN);
            validateCRCMessage(crcMessage, messageEncoded);
            // Decryption runs only after both CRCs pass; the USN flag is passed on to it.
            MessageP54Information messageP54Information = MessageCrypt.decodeMessage(messageEncoded, hasF_UIN);
            // Copies exactly one frame, so decodeMessages can use its length to find where the
            // next frame begins.
            byte[] fullMessageBody = new byte[ConstantsP54.PACKAGE_HEAD_LENGTH + messageEncoded.length + 2];
            System.arraycopy(content, 0, fullMessageBody, 0, fullMessageBody.length);
            return MessageP54.builder()
                    .magicByte(magicByte)
                    .destination(destination)
                    .source(source)
                    .flags(flags)
                    .hasF_Encrypt(hasF_Encrypt)
                    .hasF_UIN(hasF_UIN)
                    .pageNumb(pageNumb)
                    .packetId(packetId)
                    .messageLength(messageLength)
                    .crcHead(crcHead)
                    .messageEncoded(messageEncoded)
                    .crcMessage(crcMessage)
                    .body(fullMessageBody)
                    .messageP54Information(messageP54Information)
                    .build();

        } catch (Exception ex) {
            log.error("Can't decode message | ", ex);
        }
        return null;
    }

    /**
     * Check crc checksum of first 10 bytes of message
     *
     * @param crcHead header crc
     * @param content full content of message
     * @throws CrcPackageProtocolException
     */
    private void validateCRCHeader(final short crcHead, final byte[] content) {
        // Uses the same bounds, 0 and 9, that MessageP54Encoder uses when it writes the header
        // CRC.
        if (crcHead != Crc16.calculate(content, 0, 9)) {
            throw new CrcPackageProtocolException("Original header crc wrong");
        }
    }

    /**
     * Check crc checksum of message body
     *
     * @param crcMessage     message crc
     * @param messageEncoded crypted original message bytes
     * @throws CrcPackageProtocolException
     */
    private void validateCRCMessage(final short crcMessage, final byte[] messageEncoded) {
        // Covers the encrypted body, matching MessageP54Encoder, which computes this CRC after
        // encryption.
        if (crcMessage != Crc16.calculate(messageEncoded)) {
            throw new CrcPackageProtocolException("Message crc wrong");
        }
    }
}
