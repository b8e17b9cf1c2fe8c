/*
 * Contract for the integration server. It covers credentials, looking up accounts for a list of
 * panel serials, arm and disarm commands for a panel group, and a disarm permission flag that is
 * granted, revoked and read through three methods. Disarm can also throw ForbiddenException.
 */
package com.dordelia.uprox.consoleunified.services.cloud.integration.server;

import com.dordelia.uprox.consoleunified.domain.exceptions.CommandProcessingException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ForbiddenException;
import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError;
import com.dordelia.uprox.consoleunified.domain.pojo.Credentials;

import java.util.List;
import java.util.Map;

public interface IIntegrationServerService {

	Credentials getCredentials();

	void refreshCredentials();

	Map<Long, Long> getPanelsAccounts(List<Long> panelsSerials) throws IntegrationServerError;

	boolean executeCloudArmCommand(Long panelSerial, Short group)
			throws CommandProcessingException;

	boolean executeCloudDisarmCommand(Long panelSerial, Short group)
			throws CommandProcessingException, ForbiddenException;

	void disarmPermissionReceived();

	void revokeDisarmPermission();

	boolean getDisarmPermission();
}
