/*
 * Locates an INI settings file, parses it into a map of section to key to value, and lets
 * subclasses read typed values from that map. The constructor tries command-line arguments, the
 * working directory, the application home directory, a fixed configuration directory and then a
 * reserved path, and it parses the first file found. While parsing, each key is either dropped as
 * deprecated or renamed from legacy section and key names. Only pairs accepted by the subclass's
 * availableSectionAndKey are stored. The oldConfig flag records that a legacy name was met, and
 * subclasses turn entries into application settings in config().
 */
package com.dordelia.uprox.consoleunified.config.settings;

import com.dordelia.uprox.consoleunified.ConsoleUnifiedApplication;
import com.dordelia.uprox.consoleunified.utils.Tuple;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.springframework.boot.system.ApplicationHome;
import org.springframework.lang.NonNull;

public abstract class AbstractSettings {

    @Getter
    protected final String pathToSettingsFile; // path to directory that contains the settings file

    @Getter
    protected final boolean settingsFileExist; // whether the settings file was found

    protected final String iniFileName; // settings file name

    protected final String filePathParamName; // unique param name to get path to settings

    protected Map<String, Map<String, String>> entries = new HashMap<>(); // holds info from settings file
    protected static final String JELASTIC_CONFIG_DIRECTORY = "/home/jelastic/conf/";

    /**
     * Each of the four ignore sets belongs to one section name in shouldBeIgnored; keys found
     * there are dropped on read.
     */
    private static final HashSet<String> ignoredHeartbeatsGenerator = new HashSet<>(Arrays.asList(
            "checkHeartbeatPeriod",
            "cloudHeartBeats"
    ));

    protected MainSettingsSections mainSettingsSections;

    private static final HashSet<String> ignoredLoggingKeys = new HashSet<>(Arrays.asList(
            "IntegrationServer",
            "Config",
            "Rest",
            "Consumer",
            "LastSendEvent",
            "Saving",
            "EventsProcessor",
            "Sanitizer",
            "PanelInfo",
            "EventsApi"
    ));

    private static final HashSet<String> ignoredDatasourceKeys = new HashSet<>(Collections.singletonList(
            "Driver"
    ));

    private static final HashSet<String> ignoredJWTKeys = new HashSet<>(Arrays.asList(
            "HeaderString",
            "ExpirationHeaderString"
    ));



    /**
     * Set to true once any ignored or renamed legacy key is read; isOldSettings reports it.
     */
    protected AtomicBoolean oldConfig = new AtomicBoolean(false);

    /**
     * The field initializers for entries and oldConfig have already run here, but the subclass's
     * own instance fields have not. readConfig calls the subclass's availableSectionAndKey from
     * inside this super constructor, so the subclass must answer from static data, as
     * IntegrationServerConfig does.
     */
    public AbstractSettings(String iniFileName, String[] args, String filePathParamName, String reservedPath)  {
        this.filePathParamName = filePathParamName;
        this.mainSettingsSections = new MainSettingsSections();
        this.iniFileName = iniFileName;
        this.pathToSettingsFile = findPathForSettingsFile(iniFileName, args, reservedPath);
        if (pathToSettingsFile != null) {
            this.settingsFileExist = true;
            // settingsFileExist is true whenever a path was found, even if reading the file later
            // fails.
            readConfig(pathToSettingsFile + FileSystems.getDefault().getSeparator() + iniFileName);
        } else {
            this.settingsFileExist = false;
        }
    }

    /**
     * A bare name such as "integration.ini" has no parent, so the directory is cut from the
     * absolute path instead: run from /opt/app, the path is /opt/app/integration.ini and the
     * method returns /opt/app.
     */
    private static String getParentPath(File file) {
        if (file.getParent() == null) {
            String absolutePath = file.getAbsolutePath();
            return absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
        } else {
            return file.getParent();
        }
    }

    /**
     * The first directory that holds iniFileName wins, and null means no file was found anywhere.
     * The reserved path is only consulted after every other source.
     */
    private String findPathForSettingsFile(String iniFileName, String[] args, String reservedPath) {
        String path = null;
        if (args != null) {
            path = loadPathFromArgs(args);
        }
        if (path == null) {
            path = loadPathFromWorkingDirectory();
        }
        if (path == null && reservedPath != null) {
            path = loadFromPath(reservedPath);
        }
        return path;
    }

    private String loadFromPath(String reservedPath) {
        // The reserved path is returned as given; readConfig appends the separator and file name.
        File file = new File(reservedPath + FileSystems.getDefault().getSeparator() + iniFileName);
        if (file.exists()) {
            return reservedPath;
        }
        return null;
    }

    private String loadPathFromWorkingDirectory() {
        // A relative name, so it is resolved against the process working directory.
        File file = new File(iniFileName);
        if (file.exists()) {
            return getParentPath(file);
        }

        // ApplicationHome gives the directory of the running jar or classes for
        // ConsoleUnifiedApplication.
        ApplicationHome h = new ApplicationHome(ConsoleUnifiedApplication.class);
        file = new File(h.getDir().getAbsolutePath() + FileSystems.getDefault().getSeparator() + iniFileName);
        if (file.exists()) {
            return h.getDir().getAbsolutePath();
        }

        // The constant already ends with a slash, so the file name is appended directly.
        file = new File(JELASTIC_CONFIG_DIRECTORY + iniFileName);
        if (file.exists()) {
            return JELASTIC_CONFIG_DIRECTORY;
        }

        return null;
    }

    public abstract void config();

    /**
     * An argument counts when it contains filePathParamName anywhere, plus an "=". It is accepted
     * only if iniFileName exists in that directory; otherwise the scan moves on to the next
     * argument.
     */
    private String loadPathFromArgs(String[] args){
        for(String arg : args){
            if(arg.contains(filePathParamName) && arg.contains("=")){
                // Takes the text after the first "=" and before any second one:
                // "--integration.file.path=/etc/app" gives "/etc/app".
                String path = arg.split("=")[1].trim();
                File file = new File(path + FileSystems.getDefault().getSeparator() + iniFileName);
                if(file.exists()){
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether a parsed pair, after legacy renaming, is kept in entries. It is called while
     * the constructor is still running.
     */
    protected abstract boolean availableSectionAndKey(@NonNull String section, @NonNull String key);

    /**
     * Rules are checked top to bottom and the first match wins. For example, ("Heartbeat",
     * "internalRitmAccount") becomes ("RemoteServer", "internalRitmAccount") before the general
     * Heartbeat rule near the end is reached. Pairs that match no rule come back unchanged.
     */
    private Tuple<String, String> fixOldSection(@NonNull String section, @NonNull String key){
        if("Heartbeat".equals(section) && "internalRitmAccount".equals(key)) {
            this.oldConfig.set(true);
            return new Tuple<>("RemoteServer", "internalRitmAccount");
        }
        if("DeviceHeartbeatsGenerator".equals(section) && "work".equals(key)) {
            this.oldConfig.set(true);
            return new Tuple<>("Heartbeat", "Generate");
        }
        if("DeviceHeartbeatsGenerator".equals(section) && "CloudPeriod".equals(key)) {
            this.oldConfig.set(true);
            return new Tuple<>("Heartbeat", "CloudHeartBeatNormalPeriod");
        }
        if("DeviceHeartbeatsGenerator".equals(section) && "period".equals(key)) {
            this.oldConfig.set(true);
            return new Tuple<>("Heartbeat", "GeneratePeriod");
        }
        if("Server".equals(section) && "SwagerEnabled".equals(key)) {
            this.oldConfig.set(true);
            return new Tuple<>("Server", "SwaggerEnabled");
        }
        // Every key moves to RemoteServer and the flag is set even when the key keeps its name:
        // ("RemoutServer", "UdpPort") gives ("RemoteServer", "Port"), and any other key is kept as
        // it is.
        if("RemoutServer".equals(section)){
            this.oldConfig.set(true);
            String sectionNew = "RemoteServer";
            String keyNew = key;
            switch (key){
                case "UdpIp" -> keyNew = "Ip";
                case "UdpPort" -> keyNew = "Port";
                case "Retranslate" -> keyNew = "ForwardEvents";
                case "RetranslatorFormat" -> keyNew = "ForwarderType";
            }
            return new Tuple<>(sectionNew, keyNew);
        }
        // Only two keys are moved. For any other key the flag is still set, and the pair falls
        // through the later rules and comes back unchanged with section Retranslator.
        if("Retranslator".equals(section)){
            this.oldConfig.set(true);
            if("LastSendSavePeriod".equals(key)){
                return new Tuple<>("RemoteServer", "LastSendSavePeriod");
            }
            if("InternalHeartbeatPeriod".equals(key)){
                return new Tuple<>("RemoteServer", "InternalHeartbeatPeriod");
            }
        }
        if("PanicCache".equals(section) && "timer".equals(key)) {
            this.oldConfig.set(true);
            return new Tuple<>("FineTuning", "PanicCacheTimer");
        }
        // The whole section is renamed to Auth, with every key kept.
        if("Integration".equals(section)) {
            this.oldConfig.set(true);
            return new Tuple<>("Auth", key);
        }
        if("ConnectionCache".equals(section) && "time".equals(key)) {
            this.oldConfig.set(true);
            return new Tuple<>("FineTuning", "ConnectionCacheTimer");
        }
        if("DeviceResponse".equals(section) && "SenderRate".equals(key)) {
            this.oldConfig.set(true);
            return new Tuple<>("FineTuning", "DeviceResponseSenderRate");
        }
        // The flag is set only when the key actually changes, since Heartbeat is also a target
        // name of the rules above.
        if("Heartbeat".equals(section)){
            String sectionNew = "Heartbeat";
            String keyNew = key;
            switch (key){
                case "retranslate" -> keyNew = "Generate";
                case "TimeoutPercents" -> keyNew = "DirectHeartBeatTimeoutPercents";
            }
            if (!keyNew.equals(key)) {
                this.oldConfig.set(true);
            }
            return new Tuple<>(sectionNew, keyNew);
        }
        return new Tuple<>(section, key);
    }

    /**
     * Only DeviceHeartbeatsGenerator, Logging, Datasource and JWT have ignore sets; every other
     * section keeps all its keys. The check uses the raw section name, before any renaming.
     */
    private boolean shouldBeIgnored(@NonNull String section, @NonNull String key){
        boolean ignored = false;
        switch (section) {
            case "DeviceHeartbeatsGenerator" -> ignored = ignoredHeartbeatsGenerator.contains(key);
            case "Logging" -> ignored = ignoredLoggingKeys.contains(key);
            case "Datasource" -> ignored = ignoredDatasourceKeys.contains(key);
            case "JWT" -> ignored = ignoredJWTKeys.contains(key);
        }
        return ignored;
    }

    /**
     * A second renaming pass on the section returned by fixOldSection. A raw ("Heartbeat",
     * "period") passes fixOldSection unchanged and becomes "GeneratePeriod" here.
     */
    private String fixOldConsoleSettings(@NonNull String section, @NonNull String key){
        if("RemoteServer".equals(section)){
            return fixRemoteServerSettings(key);
        } else if ("Heartbeat".equals(section)) {
            return fixHeartbeatSettings(key);
        } else {
            return key;
        }
    }

    private String fixHeartbeatSettings(@NonNull String key){
        if("DeviceHeartbeatsGenerator".equals(key)) {
            this.oldConfig.set(true);
            return "Generate";
        } else if("period".equals(key)) {
            this.oldConfig.set(true);
            return "GeneratePeriod";
        } else if("CloudPeriod".equals(key)) {
            this.oldConfig.set(true);
            return "CloudHeartBeatNormalPeriod";
        } else {
            return key;
        }
    }

    private String fixRemoteServerSettings(@NonNull String key) {
        if ("UdpIp".equals(key)) {
            this.oldConfig.set(true);
            return "Ip";
        } else if ("UdpPort".equals(key)) {
            this.oldConfig.set(true);
            return "Port";
        } else {
            return key;
        }
    }

    /**
     * Returns defaultValue, which may be null, when the pair was not stored. That covers pairs
     * rejected by availableSectionAndKey and a missing file.
     */
    protected String getString(String section, String key, String defaultValue) {
        if(!entries.containsKey(section)){
            return defaultValue;
        }
        if(!entries.get(section).containsKey(key)){
            return defaultValue;
        }
        return entries.get(section).get(key);
    }

    /**
     * The same lookup as getString, with the section name, key name and fallback all taken from
     * the Key.
     */
    protected String getValue(Key key) {
        if(!entries.containsKey(key.getSection().getName())){
            return key.getDefaultValue();
        }
        if(!entries.get(key.getSection().getName()).containsKey(key.getName())){
            return key.getDefaultValue();
        }
        return entries.get(key.getSection().getName()).get(key.getName());

    }

    /**
     * A stored value that is not a whole decimal number also yields defaultValue: "15" gives 15,
     * while "15.0" or an empty value gives defaultValue.
     */
    protected Integer getInt(String section, String key, Integer defaultValue) {
        if(!entries.containsKey(section)){
            return defaultValue;
        }
        if(!entries.get(section).containsKey(key)){
            return defaultValue;
        }
        try {
            return Integer.parseInt(entries.get(section).get(key));
        } catch (NumberFormatException ex){
            return defaultValue;
        }
    }

    /**
     * Copies only the outer map; the inner per-section maps are the same objects held in entries.
     */
    public Map<String, Map<String, String>> getEntries() {
        return new HashMap<>(entries);
    }

    public Boolean isOldSettings(){
        return this.oldConfig.get();
    }

    /**
     * Lines before the first section header are skipped, and lines that match neither pattern are
     * ignored. A repeated key overwrites the earlier value, and repeated or renamed sections merge
     * into one inner map.
     */
    private void readConfig(@NonNull String fullPathToSettings) {
        try(BufferedReader bufferedReader = new BufferedReader(new FileReader(fullPathToSettings))){
            String section = null;
            // Matches a whole line holding one bracketed name with optional spaces around it; "  [
            // Heartbeat ] " sets section Heartbeat.
            Pattern sectionPattern = Pattern.compile("\\s*\\[([^]]*)]\\s*");
            // Splits at the first "=", so "a = b=c" gives key "a" and value "b=c" after trimming.
            Pattern keyPattern = Pattern.compile("\\s*([^=]*)=(.*)");
            Matcher m;
            String line = bufferedReader.readLine();
            String key;
            String value;
            while (line != null){
                m = sectionPattern.matcher(line);
                if(m.matches()){
                    section = m.group(1).trim();
                } else if(section != null){
                    m = keyPattern.matcher(line);
                    if(m.matches()){
                        key = m.group(1).trim();
                        value = m.group(2).trim();

                        // check and drop deprecated properties
                        if(shouldBeIgnored(section, key)){
                            // Ignored keys are neither renamed nor stored, but they still mark the
                            // file as old.
                            oldConfig.set(true);
                        } else {
                            // convert old sections
                            Tuple<String, String> fixed = fixOldSection(section, key);
                            String fixedSection = fixed.first;
                            key = fixed.second;

                            key = fixOldConsoleSettings(fixedSection, key);
                            if(availableSectionAndKey(fixedSection, key)){
                                // putIfAbsent creates the inner map once per section, so later
                                // keys are added to it.
                                entries.putIfAbsent(fixedSection, new HashMap<>());
                                entries.get(fixedSection).put(key, value);
                            }
                        }
                    }
                }
                line = bufferedReader.readLine();
            }

        } catch (IOException ex){
            // An error while reading stops parsing; entries keep whatever was stored before it,
            // and the constructor still completes.
            System.err.println("file not found" + fullPathToSettings);
        }
    }
}
