/*
 * Keeps the loaded Settings as a reference plus an editable copy of its entries, and persists the
 * copy back to the main .ini file. setMainSettings must run first: it stores the reference, clones
 * its entries into settingsNew, keeps the section schema used to validate and find keys, and hands
 * the same working map to KeyConverter so query results reflect edits. putSettings marks the store
 * dirty, saveSettingsToFile backs up and rewrites the file, and resetSettings replaces the copy
 * with a fresh clone. A ReentrantLock serialises edits, resets and writes.
 */
package com.dordelia.uprox.consoleunified.services.settings;

import com.dordelia.uprox.consoleunified.config.settings.Key;
import com.dordelia.uprox.consoleunified.config.settings.MainSettingsSections;
import com.dordelia.uprox.consoleunified.config.settings.Section;
import com.dordelia.uprox.consoleunified.config.settings.Settings;
import com.dordelia.uprox.consoleunified.domain.enums.SettingsFileType;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServerError;
import com.dordelia.uprox.consoleunified.domain.exceptions.WrongParameterException;
import com.dordelia.uprox.consoleunified.domain.pojo.Fields;
import com.dordelia.uprox.consoleunified.services.converter.KeyConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@Slf4j
@RequiredArgsConstructor
public class SettingsFileServiceImpl implements ISettingsFileService {
    /**
     * Set by putSettings and cleared only after a successful write; saveSettingsToFile uses it to
     * skip the file when no edit happened.
     */
    private final AtomicBoolean settingsHasBeenChanged = new AtomicBoolean(false);
    private final ISettingsFilePath settingsFilePath;
    private final KeyConverter keyConverter;
    /**
     * Guards changes to settingsNew, its replacement on reset, and the file write;
     * getValueBySectionAndKey and the query methods do not take it.
     */
    private final ReentrantLock settingsLock = new ReentrantLock();
    private Settings mainSettings;
    /**
     * Schema of known sections and keys; every validation and query goes through it, so it must be
     * set before any other call.
     */
    private MainSettingsSections mainSettingsSections;
    // Working copy of the settings entries, edited before being saved to file
    private Map<String, Map<String, String>> settingsNew;

    @Override
    public void setMainSettings(@NonNull final Settings settings) {
        mainSettings = settings;
        // Each inner map is copied, so later edits never reach the entries of the loaded Settings
        // that resetSettings clones from again.
        settingsNew = cloneSettings(settings.getEntries());
        mainSettingsSections = settings.getMainSettingsSections();
        // The converter receives the working map itself, so the values it reports follow later
        // putSettings calls until the map is replaced.
        keyConverter.setSettings(settingsNew);
    }

    private Map<String, Map<String, String>> cloneSettings(
            @NonNull final Map<String, Map<String, String>> entries) {
        Map<String, Map<String, String>> res = new HashMap<>();
        for (Entry<String, Map<String, String>> entry : entries.entrySet()) {
            res.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return res;
    }

    @Override
    public void putSettings(
            @NonNull final String sectionName,
            @NonNull final String keyName,
            @NonNull final String value)
            throws WrongParameterException {
        settingsLock.lock();
        try {
            // Only keys declared in the schema may be stored, and the value must pass that Key's
            // own check; otherwise nothing changes and the flag stays as it was.
            Optional<Key> key =
                    mainSettingsSections.getKeyBySectionAndKey(sectionName, keyName);
            if (!key.isPresent()) {
                log.error(
                        "Can't set not existed section: {} and key: {}. We can't store it",
                        sectionName,
                        keyName);
                throw new WrongParameterException();
            }
            if (!key.get().isValidValue(value)) {
                log.error("Wrong value: {}. We cant add it to key: {}", value, key.get());
                throw new WrongParameterException();
            }
            // A declared key whose section was absent from the loaded entries gets a new section
            // map here.
            settingsNew.putIfAbsent(sectionName, new HashMap<>());
            settingsNew.get(sectionName).put(keyName, value);
            settingsHasBeenChanged.set(true);
        } finally {
            settingsLock.unlock();
        }
    }

    @Override
    public String getValueBySectionAndKey(
            @NonNull final String sectionName, @NonNull final String keyName)
            throws WrongParameterException {
        // Lookup order is the working copy first, then the JVM system property named by the Key.
        // For example, a key edited to 8080 returns 8080 whatever the property holds, and a
        // declared key with neither an entry nor a property returns null.
        if (settingsNew.containsKey(sectionName) && settingsNew.get(sectionName).containsKey(keyName)) {
            return settingsNew.get(sectionName).get(keyName);
        }
        Optional<Key> key =
                mainSettingsSections.getKeyBySectionAndKey(sectionName, keyName);
        if (key.isPresent()) {
            return System.getProperty(key.get().getParameterName());
        }
        log.error("Can't get not existed section: {} and key: {}.", sectionName, keyName);
        throw new WrongParameterException();
    }

    /**
     * Writes the updated configuration to the '.ini' file. Key-value pairs added to the corresponding
     * section in the 'settingsNew' object are applied to the '.ini' file.
     */
    @Override
    public void saveSettingsToFile() {
        // Even without edits, settings flagged as old are still rewritten.
        if (!settingsHasBeenChanged.get() && !mainSettings.isOldSettings()) {
            log.trace("Nothing has been changed");
            return;
        }
        settingsLock.lock();
        try {
            // A missing working copy or a loaded Settings without a file path skips the write and
            // leaves the flag set.
            if (settingsNew == null || mainSettings.getPathToSettingsFile() == null) {
                log.error("Settings is empty, can't save it ot file");
                return;
            }
            // The backup is taken before the overwrite; if copying fails it is only logged and the
            // write still goes ahead.
            createReserveCopy(settingsFilePath.getFullPathToSetting(SettingsFileType.MAIN));
            writeSettingsContentToFile(
                    formNewSettingsContent(settingsNew),
                    settingsFilePath.getFullPathToSetting(SettingsFileType.MAIN));
            // Reached only when the write did not throw, so a failed write leaves the store dirty
            // for the next save.
            settingsHasBeenChanged.set(false);
        } finally {
            settingsLock.unlock();
        }
    }

    @Override
    public void resetSettings() {
        settingsLock.lock();
        try {
            // Discards all edits by cloning the loaded entries again and rebinding the converter
            // to the new map; the change flag is left as it is.
            settingsNew = cloneSettings(mainSettings.getEntries());
            keyConverter.setSettings(settingsNew);
        } finally {
            settingsLock.unlock();
        }
    }

    private void writeSettingsContentToFile(
            @NonNull final String settingsContent, @NonNull final String fileName) {
        File settingsFile = new File(fileName);
        // Passing false truncates the file. FileNotFoundException is caught before its parent
        // IOException, and both become a ServerError.
        try (FileWriter writer = new FileWriter(settingsFile, false)) {
            writer.write(settingsContent);
        } catch (FileNotFoundException e) {
            log.error("Original settings file not found | ", e);
            throw new ServerError(
                    "Original settings file not found. Exception: " + e.getMessage());
        } catch (IOException e) {
            log.error("Error during file write | ", e);
            throw new ServerError("Error during file write. Exception: " + e.getMessage());
        }
    }

    @NonNull
    private String formNewSettingsContent(@NonNull final Map<String, Map<String, String>> settings) {
        // Builds the whole file from the map alone. For a Server section holding Port=8080 the
        // output is "[Server]", "Port=8080" and a blank line, each ended by the platform line
        // separator. Sections and keys come out in HashMap iteration order.
        StringBuilder res = new StringBuilder();
        for (Entry<String, Map<String, String>> section : settings.entrySet()) {
            res.append("[")
                    .append(section.getKey())
                    .append("]")
                    .append(System.lineSeparator());
            for (Entry<String, String> param : section.getValue().entrySet()) {
                res.append(param.getKey())
                        .append("=")
                        .append(param.getValue())
                        .append(System.lineSeparator());
            }
            res.append(System.lineSeparator());
        }
        return res.toString();
    }

    private void createReserveCopy(@NonNull final String originalFilePath) {
        String reserveFileName = formReserveFileName(originalFilePath);
        File oldSettingsFile = new File(originalFilePath);
        File reserveFile = new File(reserveFileName);
        try {
            // REPLACE_EXISTING overwrites any earlier backup, so only the file as it stood before
            // this save is kept.
            Files.copy(
                    oldSettingsFile.toPath(), reserveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.trace("Create reserve copy of the settings file to: {}", reserveFileName);
        } catch (IOException e) {
            log.error(
                    "Can't create reserve copy of:{} to:{}. Exception: {}",
                    originalFilePath,
                    reserveFileName,
                    e.getMessage());
        }
    }

    @Override
    @NonNull
    public String formReserveFileName(@NonNull final String originalFilePath) {
        // Settings.ini becomes Settings.old.ini because the text before the last "ini" is kept; a
        // path without "ini" just gets "old" appended, so conf becomes confold.
        if (!originalFilePath.contains("ini")) {
            return originalFilePath + "old";
        }
        return originalFilePath.substring(0, originalFilePath.lastIndexOf("ini")) + "old.ini";
    }

    @Override
    public boolean isOldConfiguration() {
        // Before setMainSettings has run, the configuration counts as old.
        if (mainSettings == null) {
            return true;
        }
        return mainSettings.isOldSettings();
    }

    @Override
    public List<Map<String, Object>> getSectionValues(
            @NonNull final String sectionName, final Set<String> fields) throws WrongParameterException {
        Optional<Section> section = mainSettingsSections.getSectionByName(sectionName);
        if (section.isEmpty()) {
            log.error("Wrong section name for get values: {}.", sectionName);
            throw new WrongParameterException();
        }
        // Every key of the section is converted; null or empty fields fall back to the default
        // field set.
        if (fields == null || fields.isEmpty()) {
            return keyConverter.convert(section.get().getKeys(), Fields.KeyFields.DEFAULT_FIELDS);
        }
        return keyConverter.convert(section.get().getKeys(), fields);
    }

    @Override
    public List<Map<String, Object>> getSectionValues(
            @NonNull final String sectionName,
            @NonNull final Set<String> keys,
            @NonNull final Set<String> fields)
            throws WrongParameterException {
        return getSectionValues(sectionName, keys, fields, false);
    }

    @Override
    public List<Map<String, Object>> getSectionValuesNonNullInTheSystem(
            @NonNull final String sectionName, final Set<String> keys, final Set<String> fields)
            throws WrongParameterException {
        return getSectionValues(sectionName, keys, fields, true);
    }

    /**
     * Shared filter for both public variants. keys must be non-null, and names in keys that the
     * section lacks are ignored. With checkSystemForNotNull, a key is kept only if its system
     * property is set. An unknown section throws WrongParameterException.
     */
    private List<Map<String, Object>> getSectionValues(
            @NonNull final String sectionName,
            final Set<String> keys,
            final Set<String> fields,
            boolean checkSystemForNotNull)
            throws WrongParameterException {
        Optional<Section> section = mainSettingsSections.getSectionByName(sectionName);
        if (section.isEmpty()) {
            log.error("Wrong section name: {}.", sectionName);
            throw new WrongParameterException();
        }
        final Set<Key> keysForConverting = new HashSet<>();
        for (Key key : section.get().getKeys()) {
            if (keys.contains(key.getName())
                    && (!checkSystemForNotNull || System.getProperty(key.getParameterName()) != null)) {
                keysForConverting.add(key);
            }
        }
        return keyConverter.convert(keysForConverting, fields);
    }

    @Override
    public Map<String, Object> getSectionKey(
            @NonNull final String sectionName, @NonNull final String keyName, @NonNull final Set<String> fields)
            throws WrongParameterException {
        Optional<Section> section = mainSettingsSections.getSectionByName(sectionName);
        if (section.isEmpty()) {
            log.error("Wrong section name for get section key: {}.", sectionName);
            throw new WrongParameterException();
        }
        // Linear scan of the section's keys by exact name; the first match is converted, otherwise
        // WrongParameterException is thrown.
        for (Key key : section.get().getKeys()) {
            if (keyName.equals(key.getName())) {
                return keyConverter.convert(key, fields);
            }
        }
        log.error("Wrong key name: {}.", keyName);
        throw new WrongParameterException();
    }

    @Override
    public boolean uploadIntegrationFile(@NonNull final MultipartFile file) {
        // Replaces the integration file at its resolved path, which with SettingsFilePathService
        // is the main directory when no integration directory is set. Any IOException becomes a
        // ServerError, so the method either returns true or throws.
        try (InputStream inputStream = file.getInputStream()) {
            Files.copy(
                    inputStream,
                    Path.of(settingsFilePath.getFullPathToSetting(SettingsFileType.INTEGRATION)),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            log.error("Can't store integration file | ", ex);
            throw new ServerError("Can't store file");
        }
        return true;
    }
}
