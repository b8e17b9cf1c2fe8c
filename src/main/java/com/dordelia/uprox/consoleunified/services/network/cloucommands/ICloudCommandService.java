/*
 * Cloud arm and disarm by account and group, plus a flag map telling whether cloud disarm can be
 * offered; only disarm declares ForbiddenException.
 */
package com.dordelia.uprox.consoleunified.services.network.cloucommands;

import com.dordelia.uprox.consoleunified.domain.exceptions.CommandProcessingException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ForbiddenException;
import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;

import java.util.Map;

public interface ICloudCommandService {
    Boolean cloudArm(String account, Short group) throws NoSuchEntityException, CommandProcessingException;

    Boolean cloudDisarm(String account, Short group) throws NoSuchEntityException, CommandProcessingException, ForbiddenException;

    Map<String, Boolean> isCloudDisarmAvailable();
}
