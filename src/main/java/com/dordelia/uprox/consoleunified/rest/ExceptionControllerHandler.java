/*
 * Turns exceptions that escape a controller into a CustomResponse carrying a CustomResponseError,
 * and Spring picks the handler by exception type.
 */
package com.dordelia.uprox.consoleunified.rest;

import com.dordelia.uprox.consoleunified.domain.exceptions.BaseException;
import com.dordelia.uprox.consoleunified.domain.exceptions.p54.ErrorKey;
import com.dordelia.uprox.consoleunified.domain.exceptions.p54.ValidationException;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponseError;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
@AllArgsConstructor
@Slf4j
public class ExceptionControllerHandler {
    private final MessageSource messageSource;

    /**
     * Builds the error from the exception's own code plus a message and an error list that the
     * exception resolves through MessageSource. Both use the locale Spring bound to the current
     * request through LocaleContextHolder, so the same failure is rendered in the caller's
     * language.
     */
    @ExceptionHandler(BaseException.class)
    public CustomResponse handle(BaseException e) {
        CustomResponseError error = new CustomResponseError(e.getCode(),
                e.formMessage(messageSource, LocaleContextHolder.getLocale()),
                e.formListErrors(messageSource, LocaleContextHolder.getLocale()));
        return new CustomResponse<>(error);
    }

    /**
     * Protocol validation errors thrown by controllers become a bad-request error listing the
     * messages of their keys.
     */
    @ExceptionHandler(ValidationException.class)
    public CustomResponse handle(ValidationException e) {
        return new CustomResponse<>(new CustomResponseError(400, "Validation error",
                e.getErrorKeys().stream().map(ErrorKey::getMessage).toList()));
    }
}
