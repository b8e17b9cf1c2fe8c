/*
 * Reports a failed command with code 500 and the localized errors.CommandProcessingException
 * message, which takes no arguments. formListErrors returns null rather than an empty list, so
 * there are no details.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

public class CommandProcessingException extends BaseException {
    public CommandProcessingException() {
        super("Command processing failed");
    }

    @Override
    public int getCode() {
        return 500;
    }

    @Override
    public String formMessage(MessageSource messageSource, Locale locale) {
        return messageSource.getMessage("errors.CommandProcessingException", null, locale);
    }

    @Override
    public List<String> formListErrors(MessageSource messageSource, Locale locale) {
        return null;
    }
}
