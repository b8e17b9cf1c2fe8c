/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

public class EventConverterException extends Exception {
    public EventConverterException(String message) {
        super(message);
    }
}
