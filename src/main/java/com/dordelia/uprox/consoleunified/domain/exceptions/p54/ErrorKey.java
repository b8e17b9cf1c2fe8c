/*
 * Validation error keys, each holding a fixed English description exposed through a Lombok getter;
 * ValidationException carries a list of them.
 */
package com.dordelia.uprox.consoleunified.domain.exceptions.p54;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ErrorKey {
    MESSAGE_P54_FOR_ANOTHER_DEVICE("This message is for another device(wrong USN in body)"),
    MESSAGE_P54_INVALID("Can't parse this message"),
    USER_CODE_INVALID("Can't parse user code"),
    SERIAL_HEX_WRONG("Can't parse serial number")
    ;

    private final String message;
}
