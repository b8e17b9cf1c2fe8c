/*
 * Two single-byte constants named for SIA server responses.
 */
package com.dordelia.uprox.consoleunified.utils;

public interface ASServerResponses {
    byte SIA_ACK = 0x06;
    byte SIA_NAK = 0x21;
}
