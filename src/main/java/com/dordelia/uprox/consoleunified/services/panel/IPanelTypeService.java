/*
 * Associates a panel serial with a device type; getDeviceType is declared to return a non-null
 * type for any serial.
 */
package com.dordelia.uprox.consoleunified.services.panel;

import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType;

import org.springframework.lang.NonNull;

public interface IPanelTypeService {

    void putPanelType(@NonNull Long panelSerial, @NonNull DeviceType deviceType);

    @NonNull
    DeviceType getDeviceType(@NonNull Long panelSerial);
}
