/*
 * Static helpers over byte arrays: fixed-width integer reads and writes, range comparison, scans
 * around a filler byte, and diffing two buffers into addressed Block copies. Reads are
 * little-endian except lookupWordBigEndian, lookupLongWord and the UUID readers. The integer
 * readers return 0 when the bytes run past the end, so a short buffer looks like a real zero,
 * while putWord and putLong throw IllegalArgumentException. extractDifferences yields Block lists
 * that Block.concatenate merges and Block.fraction splits into size-limited pieces.
 */
package com.dordelia.uprox.consoleunified.utils.p54;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Buffer {

    /**
     * Returns the index of the entry nearest point, reading points as ascending: -1 if empty, 0
     * for one entry, and the last index if point exceeds every entry. It picks between the first
     * entry at or above point and its predecessor, and a tie goes to the lower index: with
     * {0,10,20}, points 14 and 15 give 1 and 25 gives 2.
     */
    public static int getNearPointIndex(int[] points, int point) {

        if (points.length == 0) {
            return -1;
        }

        if (points.length > 1) {

            for (int i = 0; i < points.length; i++) {

                if (point <= points[i] && i > 0) {

                    // Have found 2 points so just need to find nearest of them

                    return (Math.abs(point - points[i]) < Math.abs(point - points[i - 1])) ? i : i - 1;
                }

                // Look for last element

                if (i == points.length - 1) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * False when either range runs past its array; a size of zero or less compares nothing and
     * returns true.
     */
    public static boolean equals(byte[] buffer1, int index1, byte[] buffer2, int index2, int size) {

        if (index1 + size > buffer1.length || index2 + size > buffer2.length) {
            return false;
        }

        int pos1 = index1;
        int pos2 = index2;

        while (size > 0) {

            if (buffer1[pos1] != buffer2[pos2]) {
                return false;
            }

            size--;
            pos1++;
            pos2++;
        }

        return true;
    }

    // Extract different blocks from modified buffer
    // Granularity - if there is a gap of same bytes we should consider it as separate block

    public static List<Block> extractDifferences(int baseAddress,
                                                 int granularity,
                                                 byte[] original,
                                                 byte[] changed) {

        // Needs changed at least as long as original, and returns null rather than an empty list
        // when nothing differs. A block spans from a differing byte to the last one before
        // granularity equal bytes in a row, so shorter gaps stay inside it; its data is copied
        // from changed and addressed at baseAddress plus the offset.
        List<Block> result = null;

        int first = -1; // first index where we detected block changes
        int last = -1; // last index where we detected block changes

        for (int i = 0; i < original.length; i++) {

            if (original[i] != changed[i]) {

                if (first == -1) {
                    last = first = i;
                } else {
                    last = i;
                }
            }

            // Check we have deltas computed

            if (last < 0) {
                continue;
            }

            // Same value till granularity - fix area

            if ((i - last) >= granularity) {

                // So we have a region

                if (result == null) {
                    result = new ArrayList<>();
                }

                // Example with changes at offsets 1 and 4: with granularity 2 the gap reaches 2 at
                // i = 3, so block [1] is emitted here and [4] after the loop; with granularity 3
                // the gap never reaches 3, so one 4-byte block covering offsets 1..4 comes out
                // after the loop.
                result.add(new Block(baseAddress + first, changed, first, last - first + 1));

                // Reset area

                first = -1;
                last = -1;
            }
        }

        // Post process if we have something being accumulated but not added to result

        if (first >= 0 && last >= first) {

            // Emits a run still open when the scan ends, whose trailing gap was shorter than
            // granularity.
            if (result == null) {
                result = new ArrayList<>();
            }

            result.add(new Block(baseAddress + first, changed, first, last - first + 1));
        }

        return result;
    }

    public static List<Block> extractDifferences(byte[] original,
                                                 byte[] changed) {

        // Granularity 1 makes every run of consecutive changed bytes its own block, addressed by
        // its offset.
        return extractDifferences(0, 1, original, changed);
    }

    /**
     * Little-endian: bytes 78 56 34 12 give 0x12345678, and a top byte of 0x80 or more makes the
     * int negative.
     */
    public static int lookupDoubleWord(byte[] buffer, int position) {

        int dword;

        if ((buffer.length < (position + 4))) {
            return 0;
        }

        dword = (buffer[position] & 0xff);
        dword |= ((buffer[position + 1] & 0xff) << 8);
        dword |= ((buffer[position + 2] & 0xff) << 16);
        dword |= ((buffer[position + 3] & 0xff) << 24);

        return dword;
    }

    /**
     * start is an absolute index into buffer, not relative to position; null when the range
     * overruns or holds only filler. size counts every non-filler byte from start on, not a
     * contiguous run: 00 05 00 07 with filler 00 gives start 1 and size 2.
     */
    public static Bounds lookupForMeaningData(byte[] buffer, int position, int size, byte meanNothing) {

        if ((position + size) > buffer.length) {
            return null;
        }

        int start = 0;
        boolean startFound = false;
        int sizeFound = 0;

        for (int i = position; i < position + size; i++) {

            if (!(buffer[i] == meanNothing) && !startFound) {
                start = i;
                startFound = true;
            }

            if (startFound && !(buffer[i] == meanNothing)) {
                sizeFound++;
            }
        }

        return startFound ? new Bounds(start, sizeFound) : null;
    }

    /**
     * Counts the bytes before the first filler byte, or returns size if none is found; there is no
     * range check, so position + size must stay within buffer.
     */
    public static int lookupForMeaningDataBegins(byte[] buffer, int position, int size, byte meanNothing) {

        int count = 0;
        for (int i = position; i < position + size; i++) {

            if (buffer[i] == meanNothing) {
                return count;
            }
            count++;
        }

        return count;
    }


    public static long lookupLong(byte[] buffer, int position) {

        long result = 0;

        if ((buffer.length < (position + 8))) {
            return 0;
        }

        result = (buffer[position] & 0xff);
        result |= (long) (buffer[position + 1] & 0xff) << 8;
        result |= (long) (buffer[position + 2] & 0xff) << 16;
        result |= (long) (buffer[position + 3] & 0xff) << 24;
        // The long cast matters from here on: an int shift uses its count mod 32, so shifting by
        // 32 or more without it would put these bytes in the wrong place.
        result |= (long) (buffer[position + 4] & 0xff) << 32;
        result |= (long) (buffer[position + 5] & 0xff) << 40;
        result |= (long) (buffer[position + 6] & 0xff) << 48;
        result |= (long) (buffer[position + 7] & 0xff) << 56;

        return result;
    }

    /**
     * Big-endian, as ByteBuffer reads by default, with the first eight bytes as the most
     * significant half; null when fewer than 16 bytes remain.
     */
    public static UUID lookupUUID(byte[] buffer, int position) {

        if (position + 16 > buffer.length) {
            return null;
        }

        ByteBuffer bb = ByteBuffer.wrap(buffer, position, buffer.length - position);
        long most = bb.getLong();
        long least = bb.getLong();

        return new UUID(most, least);
    }

    /**
     * Length 16 reads a full big-endian UUID and ignores pattern; lengths 2 and 3 require pattern
     * and read a little-endian short id placed from bit 32 up in its most significant half. Any
     * other length throws IllegalArgumentException.
     */
    public static UUID lookupUUID(byte[] buffer, int position, int length, UUID pattern) {

        if (length != 2 && length != 3 && length != 16) {
            throw new IllegalArgumentException();
        }

        if (length == 16) {
            ByteBuffer buf = ByteBuffer.wrap(buffer, position, length);
            long msb = buf.getLong();
            long lsb = buf.getLong();
            return new UUID(msb, lsb);
        }

        if (pattern == null) {
            throw new IllegalArgumentException();
        }

        long shortUuid;
        long msb;
        long lsb;

        if (length == 2) {
            shortUuid = (buffer[position] & 0xff);
            shortUuid += (buffer[position + 1] & 0xff) << 8;
        } else {
            shortUuid = (buffer[position] & 0xff);
            shortUuid += (buffer[position + 1] & 0xff) << 8;
            shortUuid += (buffer[position + 2] & 0xff) << 16;
        }

        // Example: bytes 34 12 give shortUuid 0x1234, so 0x0000123400000000 is added to the
        // pattern's high half; being an addition, pattern bits already set in that range carry
        // upward.
        msb = pattern.getMostSignificantBits() + (shortUuid << 32);
        lsb = pattern.getLeastSignificantBits();

        return new UUID(msb, lsb);
    }

    public static int lookupWord(byte[] buffer, int position) {

        int word;

        if ((buffer.length < (position + 2))) {
            return 0;
        }

        word = (buffer[position] & 0xff);
        word |= ((buffer[position + 1] & 0xff) << 8);

        return word;
    }

    public static long lookupLongWord(byte[] buffer, int position) {

        if ((buffer.length < (position + 8))) {
            return 0;
        }

        // The seed byte is shifted eight times by eight, 64 bits in all, and drops out, so the
        // result is the eight bytes read big-endian: 01 02 03 04 05 06 07 08 gives
        // 0x0102030405060708.
        long value = (buffer[position] & 0xff);

        for (int i = position; i < (position + 8); i++) {
            value = (value << 8) + (buffer[i] & 0xff);
        }

        return value;
    }

    public static int lookupWordBigEndian(byte[] buffer, int position) {

        int word;

        if ((buffer.length < (position + 2))) {
            return 0;
        }

        word = (buffer[position + 1] & 0xff);
        word |= ((buffer[position] & 0xff) << 8);

        return word;
    }

    /**
     * Little-endian, the layout lookupLong reads back.
     */
    public static void putLong(byte[] buffer, int position, long value) {

        if (position > buffer.length - 8) {
            throw new IllegalArgumentException();
        }

        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        buffer[position + 2] = (byte) (value >> 16);
        buffer[position + 3] = (byte) (value >> 24);
        buffer[position + 4] = (byte) (value >> 32);
        buffer[position + 5] = (byte) (value >> 40);
        buffer[position + 6] = (byte) (value >> 48);
        buffer[position + 7] = (byte) (value >> 56);
    }

    public static void putWord(byte[] buffer, int position, short value) {

        if (position > buffer.length - 2) {
            throw new IllegalArgumentException();
        }

        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
    }

    /**
     * Defines bounds with some point in buffer and size of data starting from that point forward
     */
    public static class Bounds {

        public final int start;

        public final int size;

        public Bounds(int start, int size) {
            this.start = start;
            this.size = size;
        }
    }

    /**
     * Defines block of some data placed to specific address
     */
    public static class Block {

        public final int address;
        public final byte[] data;

        /**
         * Copies the range, so later writes to src do not reach the block.
         */
        public Block(int address, byte[] src, int srcIndex, int size) {
            this.address = address;
            this.data = new byte[size];
            System.arraycopy(src, srcIndex, data, 0, size);
        }

        public Block(int address, byte[] src) {
            this(address, src, 0, src.length);
        }

        /**
         * Appends into target and returns it when both lists exist; otherwise returns whichever is
         * non-null, or null when both are, matching the null extractDifferences gives for no
         * changes.
         */
        public static List<Block> concatenate(List<Block> target, List<Block> source) {

            if (target != null && source != null) {
                target.addAll(source);
                return target;
            }

            return target != null ? target : source;
        }
        /**
         * Each piece is addressed at block.address plus its offset and the last takes the
         * remainder: 10 bytes at 100 with limit 4 give 4, 4 and 2 bytes at 100, 104 and 108.
         */
        public static List<Block> fraction(Block block,
                                           int maxFractionSize) {

            if (maxFractionSize < 1) {
                throw new IllegalArgumentException("Fraction size must be greater than 0");
            }

            List<Block> result = new ArrayList<>();

            for (int i = 0; i < block.data.length; i+=maxFractionSize) {
                result.add(new Block(block.address + i, block.data, i, Math.min(maxFractionSize, block.data.length - i)));
            }

            return result;
        }
    }
}
