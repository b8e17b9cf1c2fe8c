/*
 * String keys such as session_id, error and eeprom_read, held as constants in an interface so code
 * can refer to them by name.
 */
package com.dordelia.uprox.consoleunified.domain.enums;

public interface ResponseFieldsName {
    String SESSION_ID = "session_id";
    String SESSION_KEY = "session_key";
    String ERROR = "error";
    String BOL_RESPONSE = "bol_response";
    String GET_STATE = "get_state";
    String EEPROM = "eeprom";
    String EEPROM_ADDRESS = "eeprom_address";
    String EEPROM_READ = "eeprom_read";
    String INFO = "info";
}
