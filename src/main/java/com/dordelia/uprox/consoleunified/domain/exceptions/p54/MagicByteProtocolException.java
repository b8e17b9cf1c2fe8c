/*
 * BaseProtocolException subtype, so magic-byte failures can be caught on their own.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions.p54;

public class MagicByteProtocolException extends BaseProtocolException {
    public MagicByteProtocolException(final String msg) {
        super(msg);
    }
}
