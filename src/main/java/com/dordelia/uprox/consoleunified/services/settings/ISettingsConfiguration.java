/*
 * Declares the settings operations used above the file layer: reading fixed key groups of named
 * sections as lists of field maps, reading or setting one section key, and saving, resetting or
 * checking the age of the settings file. Failed lookups are reported as WrongParameterException.
 */
package com.dordelia.uprox.consoleunified.services.settings;

import com.dordelia.uprox.consoleunified.domain.exceptions.WrongParameterException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.NonNull;

public interface ISettingsConfiguration {
    List<Map<String, Object>> getServerSettings() throws WrongParameterException;

    List<Map<String, Object>> getRemoteServerSettings() throws WrongParameterException;

    List<Map<String, Object>> getIntegrationServerSettings() throws WrongParameterException;

    Map<String, Object> getSectionKey(@NonNull String section, @NonNull String key) throws WrongParameterException;

    Boolean setSectionValueByKey(@NonNull String section, @NonNull String key, @NonNull String value)
        throws WrongParameterException;

    List<Map<String, Object>> getHeartBeatSection() throws WrongParameterException;

    boolean saveSettingsToFile();

    boolean resetSettingsFile();

    boolean isOldSettingsFile();

    /**
     * The shown implementation reads the whole section when keys is null.
     */
    List<Map<String, Object>> getSectionKeys(@NonNull String section, Set<String> keys, @NonNull Set<String> fields)
        throws WrongParameterException;
}
