/*
 * Extends the ActiveMQ connection factory so its broker URL, user and password can be replaced
 * with values from the integration server. A failed connection attempt reloads the service's
 * current entry for this factory's index. Once failures have gone on for more than a minute, it
 * also asks the server for new credentials. A successful attempt ends the failure window.
 */
package com.dordelia.uprox.consoleunified.config.activemq;

import com.dordelia.uprox.consoleunified.domain.pojo.ActiveMQCredentials;
import com.dordelia.uprox.consoleunified.domain.pojo.Credentials;
import com.dordelia.uprox.consoleunified.services.cloud.integration.server.IIntegrationServerService;

import jakarta.jms.JMSException;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

@Slf4j
public class RefreshableConnectionFactory extends ActiveMQConnectionFactory {
	private static final long REFRESH_CREDENTIALS_DELAY_MILLIS = 60_000;
	/**
	 * True means a failure window is open, with its start in refreshCredentialsInitiatedAt. It
	 * starts true, but the constructor's refresh sets it to false.
	 */
	private final AtomicBoolean refreshCredentialsInitiated = new AtomicBoolean(true);
	private final transient IIntegrationServerService integrationServerService;
	private long refreshCredentialsInitiatedAt;
	private final int credentialsIndex;

	public RefreshableConnectionFactory(IIntegrationServerService integrationServerService,
	                                    ActiveMQCredentials activeMQ, int credentialsIndex) {
		super(activeMQ.getUsername(), activeMQ.getPassword(), activeMQ.getUrl());
		this.integrationServerService = integrationServerService;
		this.credentialsIndex = credentialsIndex;
		// This replaces the credentials just passed to super with the freshly fetched entry at
		// credentialsIndex.
		refreshCredentials();
	}

	private void refreshCredentials() {
		log.trace("Try to refresh ActiveMQ credentials from server");
		integrationServerService.refreshCredentials();
		setCurrentCredentials();
		refreshCredentialsInitiated.set(false);
		log.info("Successfully refreshed ActiveMQ credentials");
	}

	private void setCurrentCredentials() {
		Credentials credentials = integrationServerService.getCredentials();
		ActiveMQCredentials activeMQ = credentials.getCredentials().get(credentialsIndex);
		setBrokerURL(activeMQ.getUrl());
		setUserName(activeMQ.getUsername());
		setPassword(activeMQ.getPassword());
	}

	@Override
	public ActiveMQConnection createActiveMQConnection(String userName, String password) throws JMSException {
		try {
			ActiveMQConnection connection = super.createActiveMQConnection(userName, password);
			refreshCredentialsInitiated.set(false);
			return connection;
		} catch (JMSException e) {
			setCurrentCredentials();

			if (!refreshCredentialsInitiated.get()){
				// if refresh process wasn't initiated, set time
				refreshCredentialsInitiatedAt = System.currentTimeMillis();
				refreshCredentialsInitiated.set(true);
			}

			// Example: the first failure at t=0 records the time. Failures up to t=60,000 ms only
			// rethrow. The first failure after that refreshes from the server and closes the
			// window, so the next failure opens a new one.
			if ((System.currentTimeMillis() - refreshCredentialsInitiatedAt) >
					REFRESH_CREDENTIALS_DELAY_MILLIS) {
				refreshCredentials();
			}

			throw e;
		}
	}
}
