package com.dordelia.uprox.consoleunified.domain.exceptions;

/**
 * Unchecked, so commands may throw it without declaring it.
 */
public class ServerException extends RuntimeException {
    public ServerException(String message) {
        super(message);
    }
}
