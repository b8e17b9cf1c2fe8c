package com.dordelia.uprox.consoleunified.utils.p54;

/**
 * CRC-16/ARC: polynomial 0x8005 reflected (0xA001), initial value 0, no final xor.
 */
public final class Crc16 {
    private Crc16() {
    }

    public static short calculate(byte[] data) {
        return calculate(data, 0, data.length - 1);
    }

    /**
     * Covers data[from] to data[toInclusive], so (buf, 0, 9) covers the first 10 bytes.
     */
    public static short calculate(byte[] data, int from, int toInclusive) {
        int crc = 0;
        for (int i = from; i <= toInclusive; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return (short) crc;
    }
}
