package com.dordelia.uprox.consoleunified.domain.exceptions;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Checked root of the errors a controller turns into the error body: a code, a localized message
 * and an optional list of details.
 */
public abstract class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
    }

    public abstract int getCode();

    public abstract String formMessage(MessageSource messageSource, Locale locale);

    public abstract List<String> formListErrors(MessageSource messageSource, Locale locale);
}
