/*
 * Signals a wrong request parameter with code 400 and the localized errors.WrongParameterException
 * message, which takes no arguments. There is no detail list, and a missing message key makes
 * getMessage throw.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

public class WrongParameterException extends BaseException {
    public WrongParameterException() {
        super("Wrong parameter");
    }

    @Override
    public int getCode() {
        return 400;
    }

    @Override
    public String formMessage(MessageSource messageSource, Locale locale) {
        return messageSource.getMessage("errors.WrongParameterException", null, locale);
    }

    @Override
    public List<String> formListErrors(MessageSource messageSource, Locale locale) {
        return null;
    }
}
