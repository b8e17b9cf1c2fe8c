/*
 * Frames messages for the wire and reads them back. encryptMessage spreads the caller's bytes
 * seven to each eight-byte group, filling every eighth slot and the tail with random bytes, then
 * passes the result to Crypt.encode with the default key. decodeMessage decrypts the whole
 * eight-byte groups with the same key and drops every eighth byte. It then reads a two-byte
 * command length and, when hasUsn is set, a USN length byte and USN, and checks a little-endian
 * Crc16 over the command bytes before returning device type, command and USN.
 */
package com.dordelia.uprox.consoleunified.utils.p54;

import com.dordelia.uprox.consoleunified.domain.exceptions.p54.CrcPackageProtocolException;
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import java.nio.ByteOrder;
import java.util.Random;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import static com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType.TYPE_UNKNOWN;
import static com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType.getType;
import static com.dordelia.uprox.consoleunified.utils.BytesOperations.bytesToHex;
import static com.dordelia.uprox.consoleunified.utils.BytesOperations.convertByteArrayToLong;
import static com.dordelia.uprox.consoleunified.utils.BytesOperations.convertByteArrayToShortBitOperation;

@Slf4j
@UtilityClass
public class MessageCrypt {

    /**
     * Index of the USN length byte, right after the two-byte command length.
     */
    private final static int USN_LENGTH_POSITION = 2;

    public static byte[] encryptMessage(byte[] originalMessage) {

        log.trace("Encrypt message: {}", Lazy.of(() -> bytesToHex(originalMessage)));

        byte[] message = new byte[originalMessage.length];
        System.arraycopy(originalMessage, 0, message, 0, originalMessage.length);

        byte[] message_with_garbage;

        int length_without_garbage = message.length;

        int length_with_garbage;

        // Rounds up to whole eight-byte groups of seven data bytes: 10 bytes give 16, with data at
        // 0..6 and 8..10 and random bytes at 7 and 11..15; an empty message gives 0.
        if (length_without_garbage % 7 == 0)
            length_with_garbage = (length_without_garbage / 7) * 8;
        else
            length_with_garbage = ((length_without_garbage / 7) + 1) * 8;

        message_with_garbage = new byte[length_with_garbage];

        int full_byte = 0;

        Random randomGenerator = new Random();
        // One random byte per output slot, more than the filler ever takes, so rb never runs past
        // the end.
        byte[] randomBytes = new byte[length_with_garbage];
        randomGenerator.nextBytes(randomBytes);

        int rb = 0;
        int j = 0;

        for (int i = 0; i < length_with_garbage; i++) {

            full_byte++;

            if (full_byte % 8 == 0) {

                full_byte = 0;

                message_with_garbage[i] = randomBytes[rb++];

            } else {

                if (j >= length_without_garbage) {

                    message_with_garbage[i] = randomBytes[rb++];
                } else {

                    message_with_garbage[i] = message[j++];
                }
            }
        }

        byte[] res = Crypt.encode(Crypt.defaultEncryptionKey, message_with_garbage);

        log.trace("Formed packet before encrypt: {}, encrypted {}",
                Lazy.of(() -> bytesToHex(message_with_garbage)),
                Lazy.of(() -> bytesToHex(res)));

        return res;
    }

    public static MessageP54Information decodeMessage(byte[] messageEncrypted, boolean hasUsn) {

        log.trace("Decode message: {}", Lazy.of(() -> bytesToHex(messageEncrypted)));

        if (messageEncrypted == null || messageEncrypted.length == 0) {

            log.trace("We can't decode empty message");

            throw new IllegalArgumentException("We can't decode empty message");
        }

        // Trailing bytes beyond the last whole eight-byte group are not decoded.
        byte[] decrypted = Crypt.decode(Crypt.defaultEncryptionKey,
                messageEncrypted,
                0,
                (messageEncrypted.length - (messageEncrypted.length % 8)));

        if (decrypted.length < 2) {
            throw new IllegalArgumentException("Decoded message is too short");
        }

        int commandLength = convertByteArrayToShortBitOperation(decrypted);

        if (commandLength < 0) {
            throw new IllegalArgumentException("Wrong command length of decoded message");
        }

        // Example: commandLength 5 gives 9 bytes, with the command at 2..6 and the CRC at 7..8; a
        // 4-byte USN makes it 14, with the USN at 3..6, the command at 7..11 and the CRC at
        // 12..13.
        int lengthWithoutGarbage = 1 + 1 + commandLength + 2; // 2 bytes of command length, the command and 2 bytes of crc

        int startOfOriginalMessage = 2;

        byte usnLength = 0;

        if (hasUsn) {

            if (decrypted.length <= USN_LENGTH_POSITION) {
                throw new IllegalArgumentException("Decoded message is too short");
            }

            usnLength = decrypted[USN_LENGTH_POSITION];

            // usnLength is a signed byte, so length bytes of 0x80 and up read as negative and are
            // rejected.
            if (usnLength < 0) {
                throw new IllegalArgumentException("Wrong usn length of decoded message");
            }

            lengthWithoutGarbage = lengthWithoutGarbage + 1 + usnLength;

            startOfOriginalMessage = startOfOriginalMessage + 1 + usnLength;

        }

        byte[] original_message = new byte[lengthWithoutGarbage];

        int full_byte = 0;

        // Mirrors the encrypt-side layout by skipping every eighth byte; if decrypted runs out
        // first, the rest of original_message stays zero.
        for (int i = 0, j = 0; i < decrypted.length && j < (lengthWithoutGarbage); i++) {

            full_byte++;

            if (full_byte % 8 == 0) {

                full_byte = 0;

            } else {

                original_message[j++] = decrypted[i];
            }
        }

        // Compute CRC

        byte[] package_message = new byte[commandLength];

        System.arraycopy(original_message, startOfOriginalMessage, package_message, 0, commandLength);

        log.trace("Package message {}", Lazy.of(() -> bytesToHex(package_message)));

        short package_message_crc = convertByteArrayToShortBitOperation(original_message, original_message.length - 2, ByteOrder.LITTLE_ENDIAN);

        // The CRC covers only the command bytes, not the length header or the USN.
        if (Crc16.calculate(package_message) != package_message_crc) {
            throw new CrcPackageProtocolException("Wrong crc of decoded message");
        }

        long usn = 0;

        DeviceType deviceType = TYPE_UNKNOWN;

        if (usnLength > 0) {

            byte[] usnArray = new byte[usnLength];

            // The USN starts at offset 3, after the two length bytes and the USN length byte, and
            // is read little-endian.
            System.arraycopy(original_message, 3, usnArray, 0, usnLength);

            usn = convertByteArrayToLong(usnArray, ByteOrder.LITTLE_ENDIAN);

            // Only USNs of six bytes or more yield a device type, taken from bytes 4 and 3 in that
            // order; otherwise it stays TYPE_UNKNOWN.
            if (usnLength >= 6) {
                deviceType = getType(usnArray[4], usnArray[3]);
            }
        }

        return new MessageP54Information(deviceType, package_message, usn);
    }
}
