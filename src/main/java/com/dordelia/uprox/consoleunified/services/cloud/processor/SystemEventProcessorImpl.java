/*
 * Handles two system events that change per-device state. An account change stores the new
 * converted account for the device. A deletion stops status tracking for the device and removes
 * its stored information. An event with a missing device serial, or with an account that converts
 * to null, is logged as an error and ignored.
 */
package com.dordelia.uprox.consoleunified.services.cloud.processor;

import com.dordelia.uprox.consoleunified.domain.dto.Event;
import com.dordelia.uprox.consoleunified.services.panel.PanelAccountHolder;
import com.dordelia.uprox.consoleunified.services.panel.PanelStatusTracker;
import com.dordelia.uprox.consoleunified.utils.Utils;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class SystemEventProcessorImpl {

	private final PanelAccountHolder panelAccountHolder;
	private final PanelStatusTracker panelStatusTracker;

	public void deviceAccountChange(@NonNull Event event) {
		Long deviceSerial = event.getDevice();
		// Conversion runs before the validity check, and a null result is treated the same way as
		// a missing device.
		String account = Utils.convertAccount(event.getInfoValue());

		if (deviceSerial == null || account == null) {
			log.error("Not valid event 20034 (account change): {}", event);
			return;
		}

		log.trace("Received account change event for panel {} with account {}", deviceSerial, account);
		panelAccountHolder.putPanelAccountInformation(deviceSerial, account);
	}

	public void deviceDeletedFromAlarmStation(@NonNull Event event) {
		Long deviceSerial = event.getDevice();

		if (deviceSerial == null) {
			log.error("Not valid event delete device: {}", event);
			return;
		}

		log.trace("Received event delete device: {}", deviceSerial);

		// Both steps run for every valid delete event, even if the device was never tracked or
		// stored.
		panelStatusTracker.stopTrackingStatus(deviceSerial);
		panelAccountHolder.deleteDeviceInfo(deviceSerial);

	}
}
