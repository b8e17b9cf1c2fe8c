/*
 * Checked exception, despite its name, carrying only a caller-supplied message.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

public class ConvertingError extends Exception {

    public ConvertingError(String message) {
        super(message);
    }

}
