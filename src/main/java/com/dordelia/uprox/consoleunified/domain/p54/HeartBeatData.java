/*
 * Decodes a raw heartbeat payload into typed fields, classifying it by its first byte and its
 * total length. The constructor does all the parsing: usn and device type are stored as given, and
 * later length checks overwrite the type. Fields the parse never reaches keep their defaults (0 or
 * null), and the getters only read them.
 */
package com.dordelia.uprox.consoleunified.domain.p54;

import com.google.common.primitives.UnsignedBytes;
import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Utils;

import java.nio.ByteOrder;

import lombok.ToString;

@ToString
public class HeartBeatData {
    private static final byte SPECIAL_BYTE = (byte) 0xfe;
    private final long usn;
    private final DeviceType deviceType;
    private int communicatorId;
    private long heartbeatPacketCounter;
    private int currentServer;
    private int heartBeatPeriod;
    private String account;
    private HeartBeatType type;

    public HeartBeatData(byte[] data, long usn, DeviceType deviceType) {
        this.usn = usn;
        this.deviceType = deviceType;

        // A null or empty payload yields UNKNOWN, with every parsed field left at its default.
        if (data == null || data.length == 0) {
            this.type = HeartBeatType.UNKNOWN;
            return;
        }

        // A leading 0xfe marks a special heartbeat; no further bytes are read, so the numeric
        // fields stay 0.
        if (data[0] == SPECIAL_BYTE) {
            this.type = HeartBeatType.SPECIAL;
            return;
        }

        this.type = HeartBeatType.UNKNOWN;

        // Nine or more bytes carry the base fields: byte 0 is the communicator id, bytes 1-4 a
        // little-endian counter, byte 5 the server and byte 8 the period. Bytes 6 and 7 are not
        // read. Payloads of 1 to 8 bytes stay UNKNOWN.
        if (data.length >= 9) {
            this.communicatorId = UnsignedBytes.toInt(data[0]);
            this.type = HeartBeatType.WITHOUT_ACCOUNT;
            this.heartbeatPacketCounter = BytesOperations.convertByteArrayToLong(data, 1, 4, ByteOrder.LITTLE_ENDIAN);
            this.currentServer = UnsignedBytes.toInt(data[5]);
            this.heartBeatPeriod = UnsignedBytes.toInt(data[8]);
        }

        // Eleven bytes add a two-byte account at offsets 9-10, rendered as hex in little-endian
        // order. Lengths 10, 12 and over 13 keep WITHOUT_ACCOUNT with no account.
        if (data.length == 11) {
            this.type = HeartBeatType.WITH_TWO_BYTE_ACCOUNT;
            this.account = BytesOperations.bytesToHex(data, 9, 2, ByteOrder.LITTLE_ENDIAN);
        }

        if (data.length == 13) {
            this.type = HeartBeatType.WITH_FOR_BYTE_ACCOUNT;
            this.account = BytesOperations.bytesToHex(data, 9, 4, ByteOrder.LITTLE_ENDIAN);
            // The four-byte account has its leading zeros trimmed, and the result is then passed
            // to Utils.fitToMinSize with size 4.
            this.account = Utils.fitToMinSize(Utils.trimLeadingZeros(this.account), 4);
        }
    }

    public long getUsn() {
        return usn;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public int getCommunicatorId() {
        return communicatorId;
    }

    public long getHeartbeatPacketCounter() {
        return heartbeatPacketCounter;
    }

    public int getCurrentServer() {
        return currentServer;
    }

    public int getHeartBeatPeriod() {
        return heartBeatPeriod;
    }

    public String getAccount() {
        return account;
    }

    public HeartBeatType getType() {
        return type;
    }
}
