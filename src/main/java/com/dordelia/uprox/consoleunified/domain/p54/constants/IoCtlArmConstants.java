/*
 * Two single-byte arming control values, one to enable and one to disable, read through getId.
 */
package com.dordelia.uprox.consoleunified.domain.p54.constants;

public enum IoCtlArmConstants {
    CTL_ARM_ENABLE(0x01),
    CTL_ARM_DISABLE(0x00);

    private final byte id;

    IoCtlArmConstants(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }
}
