/*
 * Thin facade over ISettingsFileService that fixes which section and key names are read for the
 * server, remote server, integration server and heartbeat groups. Each group read passes a section
 * name, a hard-coded key set and the default field set to the file service, which drops keys
 * without a system property. Single-key reads, writes, save, reset and the age check are delegated
 * unchanged. Every boolean result is a constant true except the age check.
 */
package com.dordelia.uprox.consoleunified.services.settings;

import com.dordelia.uprox.consoleunified.domain.exceptions.WrongParameterException;
import com.dordelia.uprox.consoleunified.domain.pojo.Fields;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class SettingsConfigurationImpl implements ISettingsConfiguration {
    private final ISettingsFileService settingsFileService;

    @Override
    public List<Map<String, Object>> getServerSettings() throws WrongParameterException {
        // Names must match the Key names of the Server section exactly; a name the section lacks,
        // or one whose system property is unset, is left out of the result without error.
        Set<String> keySet = new HashSet<>(Arrays.asList("Ip", "Port", "TcpPort", "UdpPort"));
        return settingsFileService.getSectionValuesNonNullInTheSystem("Server", keySet, Fields.KeyFields.DEFAULT_FIELDS);
    }

    @Override
    public List<Map<String, Object>> getRemoteServerSettings() throws WrongParameterException {
        Set<String> keySet =
                new HashSet<>(
                        Arrays.asList(
                                "Type", "Format", "ForwarderType", "InternalHeartbeatPeriod", "Ip", "Port", "Settings"));
        return settingsFileService.getSectionValuesNonNullInTheSystem(
                "RemoteServer", keySet, Fields.KeyFields.DEFAULT_FIELDS);
    }

    @Override
    public List<Map<String, Object>> getIntegrationServerSettings() throws WrongParameterException {
        // Only the key named "on" is requested from this section.
        Set<String> keySet = new HashSet<>(Collections.singletonList("on"));
        return settingsFileService.getSectionValuesNonNullInTheSystem(
                "IntegrationServer", keySet, Fields.KeyFields.DEFAULT_FIELDS);
    }

    @Override
    public Map<String, Object> getSectionKey(@NonNull String section, @NonNull String key)
            throws WrongParameterException {
        return settingsFileService.getSectionKey(section, key, Fields.KeyFields.DEFAULT_FIELDS);
    }

    @Override
    public Boolean setSectionValueByKey(@NonNull String section, @NonNull String key, @NonNull String value)
            throws WrongParameterException {
        // True means only that putSettings did not throw; an unknown key or a value the Key
        // rejects surfaces as WrongParameterException instead.
        settingsFileService.putSettings(section, key, value);
        return true;
    }

    @Override
    public List<Map<String, Object>> getHeartBeatSection() throws WrongParameterException {
        Set<String> keySet =
                new HashSet<>(
                        Arrays.asList(
                                "Generate",
                                "GeneratePeriod",
                                "CloudHeartBeatTimeoutPercents",
                                "DefaultPanelHeartBeatPeriod",
                                "DirectHeartBeatTimeoutPercents",
                                "DirectHeartBeatTimeoutMultiplier"));
        return settingsFileService.getSectionValuesNonNullInTheSystem(
                "Heartbeat", keySet, Fields.KeyFields.DEFAULT_FIELDS);
    }

    @Override
    public boolean saveSettingsToFile() {
        // True is returned even when the file service skips writing because nothing changed or no
        // file path is known.
        settingsFileService.saveSettingsToFile();
        return true;
    }

    @Override
    public boolean resetSettingsFile() {
        settingsFileService.resetSettings();
        return true;
    }

    @Override
    public boolean isOldSettingsFile() {
        return settingsFileService.isOldConfiguration();
    }

    @Override
    public List<Map<String, Object>> getSectionKeys(
            @NonNull String section, Set<String> keys, @NonNull Set<String> fields) throws WrongParameterException {
        // A null keys set means every key of the section, read with the caller's fields.
        if (keys == null) {
            return settingsFileService.getSectionValues(section, fields);
        }
        return settingsFileService.getSectionValues(section, keys, fields);
    }
}
