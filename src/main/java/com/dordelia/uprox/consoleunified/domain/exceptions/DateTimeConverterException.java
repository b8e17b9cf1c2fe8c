/*
 * Exception with a fixed default text that reports code 400 and localizes its message through the
 * Spring MessageSource key errors.DateTimeConverterException.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

public class DateTimeConverterException extends BaseException {
    public DateTimeConverterException() {
        super("Wrong restriction");
    }

    @Override
    public int getCode() {
        return 400;
    }

    @Override
    public String formMessage(MessageSource messageSource, Locale locale) {
        return messageSource.getMessage("errors.DateTimeConverterException", null, locale);

    }

    /**
     * No list of separate errors is supplied, so callers receive null here.
     */
    @Override
    public List<String> formListErrors(MessageSource messageSource, Locale locale) {
        return null;
    }
}
