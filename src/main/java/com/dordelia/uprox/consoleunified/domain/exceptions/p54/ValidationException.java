/*
 * Unchecked exception holding a list of ErrorKey values. Lombok's of(list) takes several keys, and
 * the hand-written of(key) wraps a single key in an immutable singleton list.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions.p54;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "of")
public class ValidationException extends RuntimeException {
    private final List<ErrorKey> errorKeys;

    public static ValidationException of(final ErrorKey errorKey) {
        return new ValidationException(Collections.singletonList(errorKey));
    }
}
