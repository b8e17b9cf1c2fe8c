/*
 * Contract for back commands. It covers usn-keyed session id and key lookups and account- or
 * serial-addressed operations: remote arming, arm blocking and unblocking, sending text, changing
 * server info, uploading firmware and reading or writing EEPROM. Most operations return a Boolean
 * and declare NoSuchEntityException and ServiceErrorException.
 */
package com.dordelia.uprox.consoleunified.services.network.backcommands;

import com.dordelia.uprox.consoleunified.domain.exceptions.DataValidationException;
import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;
import com.dordelia.uprox.consoleunified.rest.model.FirmwareUploadInfo;
import com.dordelia.uprox.consoleunified.rest.model.ServersInfo;

public interface IBackCommandsService {
    /**
     * Declares only ServiceErrorException; the account lookups here do not declare
     * NoSuchEntityException.
     */
    byte[] getSessionId(Long usn) throws ServiceErrorException;

    /**
     * Takes the server key in addition to the usn, so it cannot be called with the usn alone.
     */
    byte[] getSessionKey(Long usn, byte[] serverKey) throws ServiceErrorException;

    /**
     * This method and the next three also declare DataValidationException.
     */
    Boolean remoteArm(String account, Short group) throws NoSuchEntityException, ServiceErrorException, DataValidationException;

    /**
     * The ServersInfo argument is the type checked by IBackCommandsValidationService.
     */
    Boolean changeServersInfo(ServersInfo info) throws NoSuchEntityException, ServiceErrorException, DataValidationException;

    Boolean firmwareUpload(FirmwareUploadInfo info) throws NoSuchEntityException, ServiceErrorException, DataValidationException;

    Boolean sendText(String account, String text) throws NoSuchEntityException, ServiceErrorException, DataValidationException;

    Boolean getState(String account) throws ServiceErrorException, NoSuchEntityException;

    Boolean blockArmByAccount(String account) throws NoSuchEntityException, ServiceErrorException;

    Boolean unblockArmByAccount(String account) throws ServiceErrorException, NoSuchEntityException;

    /**
     * The serial-based block methods take a primitive long, so null cannot be passed, unlike the
     * Long serial of readDeviceEEPROM.
     */
    Boolean blockArmBySerial(long serial) throws NoSuchEntityException, ServiceErrorException;

    Boolean unblockArmBySerial(long serial) throws ServiceErrorException, NoSuchEntityException;

    /**
     * Returns the account as a String rather than a Boolean status.
     */
    String getAccountFromEEPROM(long serial) throws NoSuchEntityException, ServiceErrorException;

    Boolean readDeviceEEPROM(String account, Long serial) throws NoSuchEntityException, ServiceErrorException;

    Boolean writeEEPROMToDevice(String fileName) throws ServiceErrorException, NoSuchEntityException;
}
