/*
 * Resolves where each settings file type lives: its directory, its fixed file name, and the two
 * joined, with the directory settable per type.
 */
package com.dordelia.uprox.consoleunified.services.settings;

import com.dordelia.uprox.consoleunified.domain.enums.SettingsFileType;

import org.springframework.lang.NonNull;

public interface ISettingsFilePath {
    String getPathToSettingsFile(@NonNull SettingsFileType type);

    void setPathToSettingsFile(@NonNull SettingsFileType type, String path);

    String getSettingsFileName(@NonNull SettingsFileType type);

    String getFullPathToSetting(@NonNull SettingsFileType type);
}
