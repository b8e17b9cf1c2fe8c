/*
 * Holds a device's EEPROM image with file version, type, account and serial as raw bytes; the
 * custom constructors convert typed inputs into those bytes, and the Normalized getters convert
 * them back.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType;
import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceTypesCode;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.nio.ByteOrder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder
@Data
@AllArgsConstructor
public class DeviceEEPROM {
    private final byte fileVersion;
    private final byte[] deviceType;
    private final byte[] deviceAccount;
    private final byte[] deviceSerial;
    private final byte[] deviceEeprom;
    private final byte[] deviceEepromKnown;

    public DeviceEEPROM(
            byte fileVersion,
            String account,
            long serial,
            byte[] eeprom,
            byte[] eepromKnown,
            DeviceType type) {
        this.fileVersion = fileVersion;
        this.deviceType = type.getIdAsArray();
        // Serial goes to a hex string and back to bytes, which getDeviceSerialNumberNormalized
        // reads big-endian.
        this.deviceSerial = BytesOperations.convertHexStringToByteArray(BytesOperations.convertLongToStringHex(serial, 2, 6));
        // Account bytes are parsed from hex and reversed, so their order is opposite to the
        // string's.
        this.deviceAccount = BytesOperations.reverseArray(BytesOperations.convertHexStringToByteArray(account));
        // Both arrays are copied so later changes to the caller's arrays cannot alter this object;
        // a null array throws here.
        this.deviceEeprom = new byte[eeprom.length];
        System.arraycopy(eeprom, 0, this.deviceEeprom, 0, eeprom.length);
        this.deviceEepromKnown = new byte[eepromKnown.length];
        System.arraycopy(eepromKnown, 0, this.deviceEepromKnown, 0, eepromKnown.length);
    }

    public DeviceEEPROM(byte fileVersion,
                        String account,
                        long serial,
                        byte[] eeprom,
                        DeviceType type) {
        // With no separate known image, eeprom fills both fields, each with its own copy.
        this(fileVersion, account, serial, eeprom, eeprom, type);
    }

    public DeviceTypesCode getDeviceTypeNormalized() {
        // Fields can be null only when the builder or the all-args constructor created the object.
        if (deviceType == null) return null;
        return DeviceTypesCode.getType(deviceType);
    }

    public String getAccountNormalized() {
        if (deviceAccount == null) return null;
        return BytesOperations.bytesToHex(deviceAccount, 0, 2, ByteOrder.LITTLE_ENDIAN);
    }

    public Long getDeviceSerialNumberNormalized() {
        if (deviceSerial == null) return null;
        return BytesOperations.convertByteArrayToLong(deviceSerial, ByteOrder.BIG_ENDIAN);
    }
}
