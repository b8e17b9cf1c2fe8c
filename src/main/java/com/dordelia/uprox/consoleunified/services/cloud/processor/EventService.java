/*
 * Works out the account string for an event's device and remembers it per device in
 * PanelAccountHolder.
 */
package com.dordelia.uprox.consoleunified.services.cloud.processor;

import com.dordelia.uprox.consoleunified.services.panel.PanelAccountHolder;
import com.dordelia.uprox.consoleunified.utils.Utils;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class EventService {

	private final PanelAccountHolder panelAccountHolder;

	/**
	 * If an account is given, it is converted, stored for the device and returned. If not, the
	 * last stored account for that device is returned, or null if none is known.
	 */
	public String formEventAccount(@NonNull Long device, Long account) {
		if (account != null) {
			String accountConverted = Utils.convertAccount(account);
			panelAccountHolder.putPanelAccountInformation(device, accountConverted);
			return accountConverted;
		}

		Optional<String> accountStored = panelAccountHolder.getPanelAccount(device);
		return accountStored.orElse(null);
	}
}
