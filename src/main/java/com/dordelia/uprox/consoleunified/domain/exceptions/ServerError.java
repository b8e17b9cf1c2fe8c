/*
 * Extends Error with a caller-supplied message, so handlers for Exception skip it.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

public class ServerError extends Error {
    public ServerError(String message)  {
        super(message);
    }
}
