/*
 * BaseProtocolException subtype for unknown commands; it adds no state of its own.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions.p54;

public class NoSuchCommandProtocolException extends BaseProtocolException {
    public NoSuchCommandProtocolException(final String msg) {
        super(msg);
    }
}
