/*
 * BaseProtocolException subtype, so packet-structure failures can be caught on their own.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions.p54;

public class PackageStructureProtocolException extends BaseProtocolException {
    public PackageStructureProtocolException(final String msg) {
        super(msg);
    }
}
