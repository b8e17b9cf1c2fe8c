/*
 * Code 403. The errors.ForbiddenException pattern receives the constructor's message as its only
 * argument, and there is no detail list. No default message is passed, so a missing message key
 * makes getMessage throw.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

public class ForbiddenException extends BaseException {
    public ForbiddenException(String message) {
        super(message);
    }

    @Override
    public int getCode() {
        return 403;
    }

    @Override
    public String formMessage(MessageSource messageSource, Locale locale) {
        return messageSource.getMessage("errors.ForbiddenException", new Object[]{getMessage()}, locale);
    }

    @Override
    public List<String> formListErrors(MessageSource messageSource, Locale locale) {
        return null;
    }
}
