/*
 * Code 404. The errors.NoSuchEntityException pattern gets the entity name as {0} and the id as
 * {1}. The one-argument constructor passes an empty id, and formListErrors returns null, so there
 * are no details.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

public class NoSuchEntityException extends BaseException {
    private final String entity;
    private final String id;

    public NoSuchEntityException(String entity, String id) {
        super(entity + " " + id);
        this.entity = entity;
        this.id = id;
    }

    public NoSuchEntityException(String entity) {
        this(entity, "");
    }

    @Override
    public int getCode() {
        return 404;
    }

    @Override
    public String formMessage(MessageSource messageSource, Locale locale) {
        return messageSource.getMessage("errors.NoSuchEntityException", new Object[]{entity, id}, locale);
    }

    @Override
    public List<String> formListErrors(MessageSource messageSource, Locale locale) {
        return null;
    }
}
