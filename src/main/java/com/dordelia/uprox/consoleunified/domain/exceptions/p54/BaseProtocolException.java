/*
 * Unchecked base class for the packet-level protocol exceptions, holding only a message.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions.p54;

public class BaseProtocolException extends RuntimeException {
    public BaseProtocolException(final String msg) {
        super(msg);
    }
}
