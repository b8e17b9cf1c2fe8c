/*
 * BaseProtocolException subtype, so CRC failures can be caught on their own.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions.p54;

public class CrcPackageProtocolException extends BaseProtocolException {
    public CrcPackageProtocolException(String msg) {
        super(msg);
    }
}
