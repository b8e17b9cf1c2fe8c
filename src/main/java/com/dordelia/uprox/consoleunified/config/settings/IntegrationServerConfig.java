package com.dordelia.uprox.consoleunified.config.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.NonNull;

public class IntegrationServerConfig extends AbstractSettings {

    public static final String integrationSettingsFileName = "integration.ini";
    private static final String pathParamName = "integration.file.path";

    public IntegrationServerConfig(String[] args, String reservedPath) {
        super(integrationSettingsFileName, args, pathParamName, reservedPath);
    }

    private static final Map<String, Set<String>> availableSectionsAndKeys = new HashMap<>();

    static {
        availableSectionsAndKeys.put("IntegrationServer", SectionsKeys.IntegrationServer.allFields);
    }


    @Override
    public void config() {

        if(this.isSettingsFileExist()) {
            System.setProperty("maks.integration.server.token", this.getString("IntegrationServer", "token", ""));
            System.setProperty("maks.integration.server.auth.info", this.getString("IntegrationServer", "info", ""));
        } else {
            System.setProperty("maks.integration.server.on", "false");
        }
    }

    @Override
    protected boolean availableSectionAndKey(@NonNull String section, @NonNull String key) {
        return availableSectionsAndKeys.containsKey(section) && availableSectionsAndKeys.get(section).contains(key);
    }
}
