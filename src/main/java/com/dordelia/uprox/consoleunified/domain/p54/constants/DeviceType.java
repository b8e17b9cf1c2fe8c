/*
 * Lists device types with numeric ids and classifies a device from two generation bytes. getType
 * switches on the first byte, and only 0x0C and 0x08 consult the second; any unmatched value
 * yields TYPE_UNKNOWN. getIdAsArray converts an id to bytes in little-endian order.
 */
package com.dordelia.uprox.consoleunified.domain.p54.constants;

import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.nio.ByteOrder;

public enum DeviceType {
    TYPE_3718R(0x0090),
    TYPE_3718RBT(0x0094),
    TYPE_4064R(0x0093),
    TYPE_4064R2(0x0095),
    TYPE_MAKS_PRO(0x009B),
    U_Prox_HUB(0x00B7),
    TYPE_8588_NEW(0x0056),
    TYPE_3718_M(0x0054),
    TYPE_3718_NEW(0x0051),
    TYPE_HERMES_PPN(0x0106),
    TYPE_2708_NEW(0x0055),
    TYPE_4064(0x010B),
    TYPE_2708_III(0x010A),
    TYPE_2708(0x0043),
    TYPE_DLT900(0x0061),
    TYPE_M_832(0x0030),
    /**
     * Shares id 0x0043 with TYPE_2708, so the id alone does not tell these two apart.
     */
    TYPE_M_4748(0x0043),
    TYPE_3718(0x002d),
    TYPE_M8748(0x002a),
    TYPE_UNKNOWN(0x0),

    TYPE_DLT900_KASHTAN(0x0109);

    private final int id;

    DeviceType(int id) {
        this.id = id;
    }

    public static DeviceType getType(byte generation1, byte generation2) {
        switch (generation1) {
            case (byte) 0x06:
                return TYPE_2708;
            // TYPE_HERMES_PPN is also reached through 0x0C with a second byte of 0x20 or 0x21.
            case (byte) 0x15:
                return TYPE_HERMES_PPN;
            case (byte) 0x25:
                return TYPE_3718;
            case (byte) 0x2F:
                return TYPE_DLT900_KASHTAN;
            case (byte) 0x16:
                return TYPE_DLT900;
            case (byte) 0x30:
                return TYPE_2708_III;
            case (byte) 0x45:
                return TYPE_4064;
            case (byte) 0x57:
                return TYPE_M8748;
            case (byte) 0x07:
            case (byte) 0x0E:
                return TYPE_M_4748;
            case (byte) 0x09:
            case (byte) 0x0A:
            case (byte) 0x0D:
                return TYPE_M_832;
            case (byte) 0x0C:
                // Masking gives a value from 0 to 255, and every label in this switch is at most
                // 0x21, so the byte casts on them keep the same value. Every path returns, so
                // control never falls into case 0x08.
                switch (generation2 & 0xff) {
                    case (byte) 0x08:
                    case (byte) 0x09:
                        return TYPE_3718_M;
                    case (byte) 0x10:
                        return TYPE_3718_NEW;
                    case (byte) 0x18:
                    case (byte) 0x19:
                        return TYPE_2708_NEW;
                    case (byte) 0x00:
                    case (byte) 0x01:
                    case (byte) 0x02:
                        return TYPE_8588_NEW;
                    case (byte) 0x20:
                    case (byte) 0x21:
                        return TYPE_HERMES_PPN;
                    default:
                        return TYPE_UNKNOWN;
                }
            case (byte) 0x08:
                // Compares the raw signed byte, so the labels are cast to byte too: 0x94 becomes
                // -108 on both sides. Each returned type's id has the matched value as its low
                // byte, so 0x9B gives TYPE_MAKS_PRO with id 0x009B.
                switch (generation2) {
                    case (byte) 0x94:
                        return TYPE_3718RBT;
                    case (byte) 0x93:
                        return TYPE_4064R;
                    case (byte) 0x95:
                        return TYPE_4064R2;
                    case (byte) 0x90:
                        return TYPE_3718R;
                    case (byte) 0x9B:
                        return TYPE_MAKS_PRO;
                    case (byte) 0xB7:
                        return U_Prox_HUB;
                    default:
                        return TYPE_UNKNOWN;
                }
        }
        return TYPE_UNKNOWN;
    }

    public int getId() {
        return id;
    }

    public byte[] getIdAsArray() {
        // Narrowing to short keeps the low 16 bits, which hold every id here, since the largest is
        // 0x010B.
        return BytesOperations.convertShortToByteArray((short) id, ByteOrder.LITTLE_ENDIAN);
    }
}
