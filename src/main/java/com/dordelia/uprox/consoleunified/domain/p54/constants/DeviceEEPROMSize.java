/*
 * Pairs each named EEPROM size with the device identifiers that use it, in two lookup maps. One
 * map is keyed by DeviceType and filled for sixteen types; the other is keyed by DeviceTypesCode.
 * Several types share a size, such as TYPE_2708 and TYPE_M_4748, which both map to Holmium. Only
 * getSizeByDeviceType reads a map here, and it answers from the DeviceType map.
 */
package com.dordelia.uprox.consoleunified.domain.p54.constants;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * EEPROM size per device type.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public enum DeviceEEPROMSize {

    /**
     * Sizes are hex literals: Polonium and Nuha share 0x0AA8, and Rhodium and Thallium share
     * 0x0300.
     */
    Astatium(0x1AE2),
    Holmium(0x02C0),
    Polonium(0x0AA8),
    Pulau(0x08C4),
    Puruk(0x0E65),
    Kaniama(0x302E),
    Nuha(0x0AA8),
    Rhodium(0x0300),
    Thallium(0x0300),
    Berkelium(0x0A71),
    Brahmapur(0x05CD),
    Radon(0x5B65),
    Cadmium(0x1E86),
    MaksPro(0x4D46),
    Maks4(0x0A00);

    /**
     * Filled by the static block below during class loading, after the constants exist, and not
     * changed afterwards here.
     */
    private static final Map<DeviceType, DeviceEEPROMSize> eepromSizeBySerial = new HashMap<>();

    static {
        eepromSizeBySerial.put(DeviceType.TYPE_2708_NEW, Astatium);
        eepromSizeBySerial.put(DeviceType.TYPE_2708, Holmium);
        eepromSizeBySerial.put(DeviceType.TYPE_M_4748, Holmium);
        eepromSizeBySerial.put(DeviceType.TYPE_3718_M, Polonium);
        eepromSizeBySerial.put(DeviceType.TYPE_3718R, Pulau);
        eepromSizeBySerial.put(DeviceType.TYPE_3718RBT, Puruk);
        eepromSizeBySerial.put(DeviceType.TYPE_4064R, Kaniama);
        eepromSizeBySerial.put(DeviceType.TYPE_HERMES_PPN, Nuha);
        eepromSizeBySerial.put(DeviceType.TYPE_3718, Rhodium);
        eepromSizeBySerial.put(DeviceType.TYPE_3718_NEW, Thallium);
        eepromSizeBySerial.put(DeviceType.TYPE_DLT900, Berkelium);
        eepromSizeBySerial.put(DeviceType.TYPE_DLT900_KASHTAN, Brahmapur);
        eepromSizeBySerial.put(DeviceType.TYPE_8588_NEW, Radon);
        eepromSizeBySerial.put(DeviceType.TYPE_M_832, Cadmium);
        eepromSizeBySerial.put(DeviceType.TYPE_MAKS_PRO, MaksPro);
        eepromSizeBySerial.put(DeviceType.TYPE_4064, Maks4);
    }

    /**
     * Keyed by the code enum. It maps TYPE_3718_NEW to Polonium, whereas the DeviceType map sends
     * TYPE_3718_NEW to Thallium.
     */
    private static final Map<DeviceTypesCode, DeviceEEPROMSize> eepromSizeByCode = new HashMap<>();

    static {
        eepromSizeByCode.put(DeviceTypesCode.TYPE_2708_NEW, Astatium);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_2708, Holmium);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_3718_NEW, Polonium);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_3718R, Pulau);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_M3718R_BT, Puruk);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_M4064R, Kaniama);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_HERMES_PPN, Nuha);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_3718, Rhodium);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_B8N_NEW, Thallium);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_DLT900, Berkelium);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_DLT900_KASHTAN, Brahmapur);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_8588_NEW, Radon);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_M8588, Cadmium);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_MAKS_PRO, MaksPro);
        eepromSizeByCode.put(DeviceTypesCode.TYPE_4064, Maks4);
    }

    public static int getSizeByDeviceType(DeviceType deviceType) {
        // Returns 0 for null or for any type not in the map, such as TYPE_UNKNOWN, U_Prox_HUB,
        // TYPE_4064R2, TYPE_2708_III or TYPE_M8748. For example, TYPE_M_4748 gives Holmium's
        // 0x02C0, which is 704.
        if ((deviceType == null) || (!eepromSizeBySerial.containsKey(deviceType))) return 0;
        return eepromSizeBySerial.get(deviceType).getSize();
    }

    private final int size;
}
