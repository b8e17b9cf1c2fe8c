/*
 * Checked exceptions for failures when talking to an integration server. The base class takes a
 * message, and each nested subclass fixes or prefixes its own text. Callers can catch one specific
 * case, or the whole family through the base type.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

public class IntegrationServerError extends Exception {
    public IntegrationServerError(String message) {
        super(message);
    }

    /**
     * Appends the given code to a fixed prefix, so code 503 gives "Something wrong Integration
     * server: 503".
     */
    public static class ServerError extends IntegrationServerError {
        public ServerError(String code) {
            super("Something wrong Integration server: " + code);
        }
    }

    public static class BadRequest extends IntegrationServerError {
        public BadRequest() {
            super("Incorrect parameters of request");
        }
    }
    public static class CommandSendException extends IntegrationServerError {
        public CommandSendException() {
            super("Integration server can't send command");
        }
    }


    public static class ForbiddenException extends IntegrationServerError {
        public ForbiddenException() {
            super("You try to provide forbidden operation");
        }
    }

    /**
     * The supplied detail follows the fixed prefix after a single space.
     */
    public static class WrongResponse extends IntegrationServerError {
        public WrongResponse(String message) {
            super("Wrong response format from Integration Server " + message);
        }
    }

    /**
     * Offers a generic text, or one that names the missing entity after "We can't find ".
     */
    public static class NoSuchEntityException extends IntegrationServerError {
        public NoSuchEntityException() {
            super("We can't find entity");
        }
        public NoSuchEntityException(String entityName) {
            super("We can't find " + entityName);
        }
    }

    public static class AuthException extends IntegrationServerError {
        public AuthException() {
            super("We can't authorize on Integration Server");
        }
    }
}
