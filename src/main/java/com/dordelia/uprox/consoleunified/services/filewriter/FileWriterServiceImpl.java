/*
 * Stores and loads raw device EEPROM images as files in an eeprom folder beside the running
 * application. Writing builds the name from the device type, the normalized account and the serial
 * in hex, joined by hyphens, with the htrc extension. Reading takes a file name from the caller.
 * Both directions resolve the name under that folder and refuse any path that, once normalized,
 * lands outside it. Every failure surfaces as a ServiceErrorException carrying a message key.
 */
package com.dordelia.uprox.consoleunified.services.filewriter;

import com.dordelia.uprox.consoleunified.ConsoleUnifiedApplication;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;
import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType;
import com.dordelia.uprox.consoleunified.domain.pojo.DeviceEEPROM;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.system.ApplicationHome;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class FileWriterServiceImpl implements IFileWriterService {


    private static final String EEPROM_DIRECTORY = "eeprom";

    private static final String fileType = "htrc";

    @Override
    public void writeEEPROMToFile(DeviceEEPROM deviceEEPROM,byte[] deviceEEPROMBytes, DeviceType type) throws ServiceErrorException {
        // type + accountNumber + deviceSerial
        String fileName = type.toString()+"-"+
                deviceEEPROM.getAccountNormalized()+"-"+
                BytesOperations.bytesToHex(deviceEEPROM.getDeviceSerial())+"."+fileType;
        log.trace("Write EEPROM in file: {}",fileName);
        File file = getFileByName(fileName);
        if(!isInEEPROMDirectory(file)) {
            log.error("File {} is outside of eeprom directory", fileName);
            throw new ServiceErrorException("eeprom.file.writer.error");
        }
        // The stream overwrites any existing file of the same name, so a second write for one
        // device replaces the earlier image.
        try(FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(deviceEEPROMBytes);
        } catch (IOException ioException) {
            log.error("Exception during write EEPROM to file | ",ioException);
            throw new ServiceErrorException("eeprom.file.writer.error");
        }
    }


    @Override
    public byte[] readEEPROMFromFile(String fileName) throws ServiceErrorException {
        log.trace("Try to read from file: {}",fileName);
        File file = getFileByName(fileName);
        // A name that resolves outside the folder is reported as not found rather than as a
        // refused path.
        if(!isInEEPROMDirectory(file)) {
            log.error("File {} not found ", fileName);
            throw new ServiceErrorException("eeprom.file.not.found");
        }
        // A missing file and a directory both end in the not-found error below.
        if(file.exists() && !file.isDirectory()) {
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                log.error("Can't read eeprom from file: {} | ", fileName);
                throw new ServiceErrorException("eeprom.file.reader.error");
            }
        } else {
            log.error("File {} not found ",file.getAbsolutePath());
            throw new ServiceErrorException("eeprom.file.not.found");
        }
    }

    /**
     * Creates the eeprom folder as a side effect, even when only reading, and ignores the result
     * of mkdirs, which is false when the folder already exists.
     */
    private File getFileByName(String fileName) {

        ApplicationHome home = new ApplicationHome(ConsoleUnifiedApplication.class);
        File mainDirectory = new File(home.getDir().getAbsolutePath()+"/"+EEPROM_DIRECTORY+"/");
        mainDirectory.mkdirs();
        return new File(home.getDir().getAbsolutePath()+"/"+EEPROM_DIRECTORY+"/"+fileName);
    }

    /**
     * Both paths are made absolute and normalized before comparing, so a name like ../x fails the
     * prefix test. Path.startsWith compares whole name elements, so a sibling folder such as
     * eeprom2 does not match.
     */
    private boolean isInEEPROMDirectory(File file) {
        ApplicationHome home = new ApplicationHome(ConsoleUnifiedApplication.class);
        Path base = new File(home.getDir().getAbsolutePath(), EEPROM_DIRECTORY).toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
    }

}
