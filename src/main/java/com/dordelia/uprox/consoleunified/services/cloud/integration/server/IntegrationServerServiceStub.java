/*
 * Implements the integration server contract without doing anything. Credentials are null, the
 * account lookup is empty, the commands and the permission check return false, and the other
 * methods do nothing. It is registered when maks.integration.server.on is "false" or unset.
 */
package com.dordelia.uprox.consoleunified.services.cloud.integration.server;

import com.dordelia.uprox.consoleunified.domain.pojo.Credentials;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Stub implementation of IIntegrationServerService, used when the integration server is off.
 *
 */
@Log4j2
@Service
@ConditionalOnProperty(name = "maks.integration.server.on", havingValue = "false", matchIfMissing = true)
public class IntegrationServerServiceStub implements IIntegrationServerService {

	@Override
	public Credentials getCredentials() {
		log.trace("We are in a stub method getCredentials");
		// Callers get null here, so they must cope with absent credentials.
		return null;
	}

	@Override
	public void refreshCredentials() {
		//empty
	}

	@Override
	public Map<Long, Long> getPanelsAccounts(List<Long> panelsSerials) {
		// Collections.emptyMap is immutable, so a caller that tries to add to the result gets
		// UnsupportedOperationException.
		return Collections.emptyMap();
	}

	@Override
	public boolean executeCloudArmCommand(Long panelSerial, Short group) {
		// Returns false for every input, including null.
		return false;
	}

	@Override
	public boolean executeCloudDisarmCommand(Long panelSerial, Short group) {
		return false;
	}

	@Override
	public void disarmPermissionReceived() {
		//empty
	}

	@Override
	public void revokeDisarmPermission() {
		//empty
	}

	@Override
	public boolean getDisarmPermission() {
		return false;
	}
}
