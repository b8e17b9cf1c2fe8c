/*
 * Reads integration.ini, located through an argument containing "integration.file.path", and keeps
 * only the IntegrationServer keys listed in SectionsKeys.IntegrationServer.allFields. config()
 * copies those values into system properties, or switches the integration server off when no file
 * was found.
 */
package com.dordelia.uprox.consoleunified.config.settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.NonNull;

public class IntegrationServerConfig extends AbstractSettings {

    public static final String integrationSettingsFileName = "integration.ini";
    private static final String pathParamName = "integration.file.path";

    public IntegrationServerConfig(String[] args, String reservedPath) {
        super(integrationSettingsFileName, args, pathParamName, reservedPath);
    }

    /**
     * Static, so it is filled before the super constructor calls availableSectionAndKey during
     * parsing.
     */
    private static final Map<String, Set<String>> availableSectionsAndKeys = new HashMap<>();

    static {
        availableSectionsAndKeys.put("IntegrationServer", SectionsKeys.IntegrationServer.allFields);
    }


    @Override
    public void config() {

        if(this.isSettingsFileExist()) {
            // Token and info are always set once the file exists, as empty strings when the keys
            // are absent.
            System.setProperty("maks.integration.server.token", this.getString("IntegrationServer", "token", ""));
            System.setProperty("maks.integration.server.auth.info", this.getString("IntegrationServer", "info", ""));
            // Base addresses and port of the integration server; the service has defaults for them.
            for (String key : List.of(SectionsKeys.IntegrationServer.URL, SectionsKeys.IntegrationServer.RESERVED_URL, SectionsKeys.IntegrationServer.PORT)) {
                // Each key name becomes the property suffix, and the null default means keys
                // absent from the file set no property.
                String value = this.getString("IntegrationServer", key, null);
                if (value != null) {
                    System.setProperty("maks.integration.server." + key, value);
                }
            }
        } else {
            // Set only when no file was found; with a file present, this property is not touched
            // here.
            System.setProperty("maks.integration.server.on", "false");
        }
    }

    @Override
    protected boolean availableSectionAndKey(@NonNull String section, @NonNull String key) {
        return availableSectionsAndKeys.containsKey(section) && availableSectionsAndKeys.get(section).contains(key);
    }
}
