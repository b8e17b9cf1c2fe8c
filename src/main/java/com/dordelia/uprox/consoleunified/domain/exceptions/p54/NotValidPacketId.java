/*
 * BaseProtocolException subtype for packet-id problems; it adds no state of its own.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions.p54;

public class NotValidPacketId  extends BaseProtocolException {
    public NotValidPacketId(String message) {
        super(message);
    }
}
