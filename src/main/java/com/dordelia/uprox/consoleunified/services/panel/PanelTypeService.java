/*
 * Keeps panel device types in a concurrent in-memory map filled by putPanelType. Lookups prefer a
 * stored type and otherwise derive one from the serial itself. Nothing here removes entries.
 */
package com.dordelia.uprox.consoleunified.services.panel;

import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service//in-memory implementation
@RequiredArgsConstructor
public class PanelTypeService implements IPanelTypeService {

    /**
     * Keyed by panel serial; a later put for the same serial replaces the earlier type.
     */
    private final Map<Long, DeviceType> deviceTypes = new ConcurrentHashMap<>();

    @Override
    public void putPanelType(@NonNull Long panelSerial, @NonNull DeviceType deviceType) {
        deviceTypes.put(panelSerial, deviceType);
    }

    @Override
    @NonNull
    public DeviceType getDeviceType(@NonNull Long panelSerial) {
        // A derived type is not stored, so each lookup for an unregistered serial derives it
        // again.
        if (!deviceTypes.containsKey(panelSerial)) return getDeviceTypeFromSerial(panelSerial);
        return deviceTypes.get(panelSerial);
    }

    /**
     * Turns the serial into hex text, converts that to bytes and passes the first two bytes to
     * DeviceType.getType; Long.toHexString drops leading zeros.
     */
    private DeviceType getDeviceTypeFromSerial(long panelSerial) {
        String serialInHex = Long.toHexString(panelSerial);
        byte[] bytesOfSerial = BytesOperations.convertHexStringToByteArray(serialInHex);
        return DeviceType.getType(bytesOfSerial[0], bytesOfSerial[1]);
    }
}
