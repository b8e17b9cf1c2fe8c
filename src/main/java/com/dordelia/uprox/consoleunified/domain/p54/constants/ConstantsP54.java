/*
 * Holds the P54 packet header layout and marker values. The header has a magic byte, destination,
 * source and flag, then a 4-byte packet id at 4, a 2-byte length at 8 and a header CRC at 10, with
 * the message from 12.
 */
package com.dordelia.uprox.consoleunified.domain.p54.constants;

public final class ConstantsP54 {

    public static final byte MAGIC = 0x54;
    public static final byte DST_ALL = (byte) 0x80;
    public static final byte DST_HOST = (byte) 0x7f;
    public static final byte CMD_FAIL = 0x0;
    public static final byte ERR_UNK_CMD_PAGE = 0x01;


    public static final int MAGIC_POSITION = 0;
    public static final int DESTINATION_POSITION = 1;
    public static final int SOURCE_POSITION = 2;
    public static final int FLAG_POSITION = 3;
    public static final int PACKET_ID_POSITION = 4;
    public static final int PACKET_ID_LENGTH = 4;
    public static final int MESSAGE_LENGTH_POSITION = 8;
    public static final int MESSAGE_LENGTH_LENGTH = 2;
    public static final int CRC_HEAD_POSITION = 10;
    public static final int MESSAGE_POSITION = 12;

    /**
     * The header ends where the message starts, so its length is 12.
     */
    public static final int PACKAGE_HEAD_LENGTH = MESSAGE_POSITION;

    private ConstantsP54() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
