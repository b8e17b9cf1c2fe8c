/*
 * Contract for saving a device's EEPROM bytes to a file and reading such a file back by name, both
 * failing with ServiceErrorException.
 */
package com.dordelia.uprox.consoleunified.services.filewriter;

import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;
import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType;
import com.dordelia.uprox.consoleunified.domain.pojo.DeviceEEPROM;

public interface IFileWriterService {

    void writeEEPROMToFile(DeviceEEPROM deviceEEPROM, byte[] deviceEEPROMBytes, DeviceType type) throws ServiceErrorException;
    byte[] readEEPROMFromFile(String fileName) throws ServiceErrorException;
}
