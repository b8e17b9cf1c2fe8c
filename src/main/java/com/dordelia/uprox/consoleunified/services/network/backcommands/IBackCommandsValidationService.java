/*
 * Single-method contract for checking a ServersInfo; a rejected request is signalled by a thrown
 * DataValidationException.
 */
package com.dordelia.uprox.consoleunified.services.network.backcommands;

import com.dordelia.uprox.consoleunified.domain.exceptions.DataValidationException;
import com.dordelia.uprox.consoleunified.rest.model.ServersInfo;

public interface IBackCommandsValidationService {
    void validateServersInfo(ServersInfo info) throws DataValidationException;
}
