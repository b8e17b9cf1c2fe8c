/*
 * Unchecked exception built only from a cause, whose message comes from that cause.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

public class AviConvertingException extends RuntimeException {
    public AviConvertingException(Throwable cause) {
        super(cause);
    }
}
