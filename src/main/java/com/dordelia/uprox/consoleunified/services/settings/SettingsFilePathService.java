/*
 * Holds the directories of the main and the integration settings files in two mutable fields and
 * builds full paths from them using fixed file names. Directories are stored with a trailing
 * separator so that the file name can be appended directly.
 */
package com.dordelia.uprox.consoleunified.services.settings;

import com.dordelia.uprox.consoleunified.domain.enums.SettingsFileType;

import java.nio.file.FileSystems;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@NoArgsConstructor
public class SettingsFilePathService implements ISettingsFilePath {
    // Directory containing the main settings file
    private String pathToMainSettings;
    // Directory containing the integration settings file
    private String pathToIntegrationSettings;

    @Override
    public String getPathToSettingsFile(@NonNull final SettingsFileType type) {
        if (type == SettingsFileType.MAIN) {
            return pathToMainSettings;
        }
        // Until an integration directory is set, the integration file is looked up in the main
        // directory.
        if (pathToIntegrationSettings == null) {
            return pathToMainSettings;
        }
        return pathToIntegrationSettings;
    }

    @Override
    public void setPathToSettingsFile(
            @NonNull final SettingsFileType type, final String path) {
        String settingsPath = path;
        // On a system using "/", a path of conf becomes conf/ while conf/ is kept as it is; a null
        // path is stored as null.
        if (path != null && !path.endsWith(FileSystems.getDefault().getSeparator())) {
            settingsPath = path + FileSystems.getDefault().getSeparator();
        }
        if (type == SettingsFileType.MAIN) {
            pathToMainSettings = settingsPath;
        } else {
            pathToIntegrationSettings = settingsPath;
        }
    }

    @Override
    public String getSettingsFileName(@NonNull final SettingsFileType type) {
        if (type == SettingsFileType.MAIN) {
            return "Settings.ini";
        }
        return "integration.ini";
    }

    @Override
    public String getFullPathToSetting(@NonNull final SettingsFileType type) {
        return getPathToSettingsFile(type) + getSettingsFileName(type);
    }
}
