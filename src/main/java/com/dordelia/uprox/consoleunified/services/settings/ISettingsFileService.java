/*
 * Contract for an in-memory settings store backed by an .ini file. It is seeded with loaded
 * Settings, takes validated key edits, answers section and key queries as field maps, writes or
 * discards the edits, and stores an uploaded integration file.
 */
package com.dordelia.uprox.consoleunified.services.settings;

import com.dordelia.uprox.consoleunified.config.settings.Settings;
import com.dordelia.uprox.consoleunified.domain.exceptions.WrongParameterException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.NonNull;
import org.springframework.web.multipart.MultipartFile;

public interface ISettingsFileService {

    void setMainSettings(@NonNull Settings settings);

    void putSettings(@NonNull String sectionName, @NonNull String keyName, @NonNull String value) throws WrongParameterException;

    String getValueBySectionAndKey(@NonNull String sectionName, @NonNull String keyName) throws WrongParameterException;

    void saveSettingsToFile();

    void resetSettings();

    /**
     * Returns the backup path that is written before the main file is overwritten.
     */
    @NonNull
    String formReserveFileName(@NonNull String originalFilePath);

    boolean isOldConfiguration();

    List<Map<String, Object>> getSectionValues(@NonNull String sectionName, Set<String> fields) throws WrongParameterException;

    List<Map<String, Object>> getSectionValues(@NonNull String sectionName, Set<String> keys, Set<String> fields) throws WrongParameterException;

    /**
     * Unlike getSectionValues, the shown implementation keeps only keys whose system property is
     * set.
     */
    List<Map<String, Object>> getSectionValuesNonNullInTheSystem(@NonNull String sectionName, Set<String> keys, Set<String> fields) throws WrongParameterException;

    Map<String, Object> getSectionKey(@NonNull String sectionName, String keyName, Set<String> fields) throws WrongParameterException;

    boolean uploadIntegrationFile(@NonNull MultipartFile file);
}
