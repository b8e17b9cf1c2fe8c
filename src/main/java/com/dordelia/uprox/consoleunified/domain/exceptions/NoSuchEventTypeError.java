/*
 * Extends Error, so catch blocks for Exception do not catch it; the message is fixed.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

public class NoSuchEventTypeError extends Error {
    public NoSuchEventTypeError() {
        super("Wrong EventType id");
    }
}
