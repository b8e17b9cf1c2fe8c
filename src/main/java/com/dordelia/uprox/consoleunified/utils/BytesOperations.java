/*
 * Static helpers that convert between byte arrays, hex text, integers of several widths and
 * charset-encoded strings. The byte order is chosen per call: BIG_ENDIAN treats the first byte as
 * most significant, LITTLE_ENDIAN the last. Overloads without an order argument pick a default
 * that differs by helper: little-endian for shorts and big-endian for hex. Null or empty input
 * gives "" in the hex and string helpers but IllegalArgumentException in the long and short
 * decoders.
 */
package com.dordelia.uprox.consoleunified.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.stream.IntStream;

import lombok.experimental.UtilityClass;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.ByteOrder.LITTLE_ENDIAN;

@UtilityClass
public class BytesOperations {

    /**
     * Indexed by a nibble value 0–15; it yields upper-case digits.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes an unsigned decimal followed by a space. Example: {192, 168, 0, 1} gives
     * "192 168 0 1 ", with a trailing space.
     */
    public static String convertIpAddress(byte[] ipAddress) {

        if (ipAddress == null || ipAddress.length == 0) {
            return "UNKNOWN";
        }

        var res = new StringBuilder();

        for (byte b : ipAddress) {
            res.append(b & 0xFF);
            res.append(" ");
        }

        return res.toString();
    }

    public static String byteToHex(final byte b) {
        return bytesToHex(new byte[] {b});
    }

    public static String bytesToHex(final byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        return BytesOperations.bytesToHex(bytes, 0, bytes.length, BIG_ENDIAN);
    }

    /**
     * len is clamped to the array length, and a len of zero or less gives "".
     */
    public static String bytesToHex(byte[] bytes, int len) {
        if (bytes == null || bytes.length == 0 || len <= 0) {
            return "";
        }
        return BytesOperations.bytesToHex(bytes, 0, Math.min(len, bytes.length), BIG_ENDIAN);
    }

    /**
     * Writes two characters per byte, high nibble first. Little-endian walks the range from its
     * last byte, so {0x12, 0x34} gives "1234" big-endian and "3412" little-endian. There is no
     * range check, so start + length must fit inside the array.
     */
    public static String bytesToHex(byte[] bytes, int start, int length, ByteOrder byteOrder) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        char[] hexChars = new char[length * 2];
        if (byteOrder == BIG_ENDIAN) {
         int s = 0;
         for (int j = start; j < length + start; j++) {
             int v = bytes[j] & 0xFF;
             hexChars[s * 2] = hexArray[v >>> 4];
             // s++ sits in the second index so that s moves on only after both nibbles of the byte
             // are written.
             hexChars[s++ * 2 + 1] = hexArray[v & 0x0F];
         }
        } else {
            int s = 0;
            for (int j = length + start - 1; j >= start; j--) {
                int v = bytes[j] & 0xFF;
                hexChars[s * 2] = hexArray[v >>> 4];
                hexChars[s++ * 2 + 1] = hexArray[v & 0x0F];
            }
        }
        return new String(hexChars);
    }

    public static byte[] convertShortToByteArray(short value, ByteOrder order) {
        ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES);
        buffer.order(order);
        buffer.putShort(value);
        return buffer.array();
    }

    public static short convertByteArrayToShortBitOperation(byte[] incoming) {
        return convertByteArrayToShortBitOperation(incoming, 0, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Both start and start + 1 must be valid indexes. Little-endian takes the byte at start + 1 as
     * the high byte. Example: {0x34, 0x12} little-endian gives 0x1234 = 4660. The cast to short
     * makes values above 0x7FFF negative, so {0xFF, 0xFF} gives -1.
     */
    public static short convertByteArrayToShortBitOperation(byte[] incoming, int start, ByteOrder order) {
        if (incoming == null || incoming.length < 2) {
            throw new IllegalArgumentException("We can't convert empty array");
        }
        if (start + 1 >= incoming.length || start < 0) {
            throw new IllegalArgumentException("We can't convert number because it's start position out of range");
        }
        byte first;
        byte second;
        if (ByteOrder.LITTLE_ENDIAN.equals(order)) {
            first = incoming[start + 1];
            second = incoming[start];
        } else {
            first = incoming[start];
            second = incoming[start + 1];
        }
        int result = first & 0xff;
        result = result << 8 | second & 0xff;
        return (short) result;
    }

    /**
     * Accepts one to eight bytes and builds an unsigned value. Little-endian input is first
     * reversed into a copy. Example: {0x01, 0x02} gives 258 big-endian and 513 little-endian.
     */
    public static long convertByteArrayToLong(byte[] incoming, ByteOrder order) {
        if (incoming == null || incoming.length == 0) {
            throw new IllegalArgumentException("We can't convert empty array");
        }
        if (incoming.length > Long.BYTES) {
            throw new IllegalArgumentException("byte array size must be less or equals to long size");
        }
        byte[] processing = incoming;
        if (ByteOrder.LITTLE_ENDIAN.equals(order)) {
            processing = reverseArray(incoming);
        }
        long result = 0;
        for (int i = 0; i < incoming.length; i++) {
            result <<= 8;
            result |= processing[i] & 0x00FF;
        }
        return result;
    }

    /**
     * Returns a new array and leaves the input untouched.
     */
    public static byte[] reverseArray(byte[] array) {
        byte[] rev = new byte[array.length];
        for (int i = 0, j = array.length - 1; i < array.length; i++, j--) {
            rev[j] = array[i];
        }
        return rev;
    }

    public static byte[] convertShortToByteArray(short value) {
        return convertShortToByteArray(value, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Keeps the first bytes of the 8-byte buffer. With BIG_ENDIAN these are the high-order bytes:
     * for 0x0102030405060708 the six-byte form is {01..06}. With LITTLE_ENDIAN the low-order bytes
     * come first. A null Long fails on unboxing.
     */
    public static byte[] convertLongToSixBytesHexByteArray(Long num, ByteOrder order) {
        return Arrays.copyOfRange(convertLongToHexByteArray(num, order), 0, 6);
    }

    public static byte[] convertLongToHexByteArray(Long num, ByteOrder order) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.order(order);
        buffer.asLongBuffer().put(num);
        return buffer.array();
    }

    public static byte[] convertLongToFourBytesHexByteArray(Long num, ByteOrder order) {
        return Arrays.copyOfRange(convertLongToHexByteArray(num, order), 0, 4);
    }

    /**
     * start + nBytes is checked against the array length. Big-endian reads forward from start, and
     * little-endian reads backward from the last byte of the range.
     */
    public static long convertByteArrayToLong(byte[] incoming, int start, int nBytes, ByteOrder byteOrder) {
        if (incoming == null || incoming.length == 0) {
            throw new IllegalArgumentException("We can't convert empty array");
        }
        if (start + nBytes > incoming.length || start < 0) {
            throw new IllegalArgumentException("Number of bytes is wrong, we can't decode");
        }
        long result = 0;

        if (byteOrder.equals(BIG_ENDIAN)) {
            for (int i = start; i < start + nBytes; i++) {
                result <<= 8;
                result |= incoming[i] & 0x00FF;
            }
        } else {
            for (int i = start + nBytes - 1; i >= start; i--) {
                result <<= 8;
                result |= incoming[i] & 0x00FF;
            }
        }
        return result;
    }

    /**
     * Produces lower-case hex via %02x, unlike bytesToHex. The bytes are taken from the big-endian
     * 8-byte form. Example: input 0x1234 with start 6 and length 2 gives "1234".
     */
    public static String convertLongToStringHex(long input, int start, int length) {
        if (start < 0 || start > 7 || length < 0 || length > 8) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        byte[] arrayLong = convertLongToHexByteArray(input, BIG_ENDIAN);
        for (int i = start; i < length + start; i++) {
            stringBuilder.append("%02x".formatted(arrayLong[i]));
        }
        return stringBuilder.toString();
    }

    /**
     * Writes into the caller's array in place and returns that same array. Big-endian fills from
     * the last index backwards with the lowest byte. Example: 0x1234 with length 2 gives {0x12,
     * 0x34} big-endian and {0x34, 0x12} little-endian.
     */
    public static byte[] convertIntToByteArray(byte[] output, int input, int start, int length, ByteOrder order) {

        if (order.equals(BIG_ENDIAN)) {
            for (int i = start + length - 1; i >= start; i--) {
                output[i] = (byte) (input & 0x00FF);
                input >>= 8;
            }
        } else {
            for (int i = start; i < start + length; i++) {
                output[i] = (byte) (input & 0x00FF);
                input >>= 8;
            }
        }
        return output;
    }

    /**
     * Reads two hex digits per byte, case-insensitively, and ignores an odd trailing character
     * because the count is length / 2. Example: "0A1b" gives {0x0A, 0x1B}.
     */
    public static byte[] convertHexStringToByteArray(String hex) {
        return IntStream.range(0, hex.length() / 2)
                .map(i -> Character.digit(hex.charAt(i * 2), 16) << 4
                        | Character.digit(hex.charAt(i * 2 + 1), 16))
                .collect(
                        ByteArrayOutputStream::new,
                        ByteArrayOutputStream::write,
                        (s1, s2) -> s1.write(s2.toByteArray(), 0, s2.size())
                ).toByteArray();
    }

    /**
     * Decodes the range as an unsigned long, then left-pads the decimal with zeros to nSign
     * characters; a longer number is not cut. Example: {0x00, 0x2A}, big-endian, nSign 4 gives
     * "0042".
     */
    public static String bytesToString(byte[] bytes, int start, int length, ByteOrder order, int nSign) {
        if (bytes == null || bytes.length == 0 || nSign == 0) {
            return "";
        }
        long resNumber = convertByteArrayToLong(bytes, start, length, order);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(resNumber);
        //Adding zeros if needed
        int countZeros = nSign - stringBuilder.length();
        for (int i = 0; i < countZeros; i++) {
            stringBuilder.insert(0, "0");
        }
        return stringBuilder.toString();
    }

    /**
     * Same padding rule applied to an int. Example: 7 with nSign 3 gives "007".
     */
    public static String intToStringWithZeros(int intLong, int nSign) {
        if (nSign == 0) {
            return "";
        }
        StringBuilder res = new StringBuilder();
        res.append(intLong);
        int nZeros = nSign - res.length();
        for (int i = 0; i < nZeros; i++) {
            res.insert(0, "0");
        }
        return res.toString();
    }

    /**
     * Has no bounds or null checks. With more than four bytes, the earliest-shifted bytes fall off
     * the top of the int. Example: {0x01, 0x00} gives 1 little-endian and 256 big-endian.
     */
    public static int convertByteArrayToInt(byte[] input, int start, int length, ByteOrder order) {
        int result = 0;
        if (order.equals(LITTLE_ENDIAN)) {
            for (int i = start + length - 1; i >= start; i--) {
                result <<= 8;
                result |= input[i] & 0x00FF;
            }
        } else {
            for (int i = start; i < start + length; i++) {
                result <<= 8;
                result |= input[i] & 0x00FF;
            }
        }
        return result;
    }

    /**
     * Charset.forName throws for an unknown or unsupported charset name instead of falling back.
     */
    public static byte[] convertStringToByteArrayInEncoding(String input, String encoding) {
        return input.getBytes(Charset.forName(encoding));
    }

    public static String convertByteArrayToStringInEncoding(byte[] input, String encoding) {
        return Charset.forName(encoding).decode(ByteBuffer.wrap(input)).toString();
    }

}
