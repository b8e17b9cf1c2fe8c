package com.dordelia.uprox.consoleunified.domain.exceptions;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * A service could not do what was asked; the key names the reason, and a key that is no message
 * key (raw device error text) is shown as it is.
 */
public class ServiceErrorException extends BaseException {
    private final String key;

    public ServiceErrorException() {
        this("errors.ServiceErrorException");
    }

    public ServiceErrorException(String key) {
        super(key);
        this.key = key;
    }

    @Override
    public int getCode() {
        return 500;
    }

    @Override
    public String formMessage(MessageSource messageSource, Locale locale) {
        return messageSource.getMessage(key, null, key, locale);
    }

    @Override
    public List<String> formListErrors(MessageSource messageSource, Locale locale) {
        return null;
    }
}
