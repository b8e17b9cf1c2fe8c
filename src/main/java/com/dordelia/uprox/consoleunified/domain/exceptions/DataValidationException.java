/*
 * Reports invalid input with code 400. The main message fills the errors.DataValidationException
 * pattern with the object name as its one argument, and the single detail is the message looked up
 * under errorKey.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

public class DataValidationException extends BaseException {
    private final String object;
    private final String errorKey;

    public DataValidationException(String object, String errorKey) {
        super(object + " " + errorKey);
        this.object = object;
        this.errorKey = errorKey;
    }

    @Override
    public int getCode() {
        return 400;
    }

    @Override
    public String formMessage(MessageSource messageSource, Locale locale) {
        return messageSource.getMessage("errors.DataValidationException", new Object[]{object}, locale);
    }

    @Override
    public List<String> formListErrors(MessageSource messageSource, Locale locale) {
        // The third argument is the default message, so a key with no message, say "bad.value",
        // appears as it is instead of causing NoSuchMessageException.
        return List.of(messageSource.getMessage(errorKey, null, errorKey, locale));
    }
}
