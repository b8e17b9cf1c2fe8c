/*
 * Checked exception with the fixed message "Nothing to send".
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

public class NothingToSendException extends Exception {
    public NothingToSendException() {
        super("Nothing to send");
    }
}
