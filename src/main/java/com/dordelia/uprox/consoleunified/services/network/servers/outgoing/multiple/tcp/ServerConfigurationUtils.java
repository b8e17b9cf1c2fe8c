/*
 * Static checks and splitting for a server list written as "host:port" entries separated by ";".
 * Each check logs the bad input and returns true when it is invalid.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing.multiple.tcp;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;

@Slf4j
public class ServerConfigurationUtils {

    public static boolean notValidServersConfigurationString(String serversConfig) {
        // Only requires a colon somewhere in the string; each entry is checked separately later.
        if (serversConfig == null || !serversConfig.contains(":")) {
            log.error("Can't start servers because config is wrong: {}", serversConfig);
            return true;
        }
        return false;
    }

    public static String[] getServersConfigurations(@NonNull String serversConfig) {
        // Without ";" the whole string is one entry; "a:1;" also yields one entry, since split
        // drops trailing empty strings.
        if (serversConfig.contains(";")) {
            return serversConfig.split(";");
        } else {
            return new String[]{serversConfig};
        }
    }

    public static boolean notValidServerName(String serverName) {
        if (serverName == null || !serverName.contains(":")) {
            log.error("Wrong server config name: {}", serverName);
            return true;
        }
        String[] parts = serverName.split(":");
        // Example: "a:1:2" gives three parts and "a:" gives one, so both are rejected.
        if (parts.length != 2) {
            log.error("Wrong server config: {}", serverName);
            return true;
        }
        try {
            // NumberFormatException extends IllegalArgumentException, so a non-numeric port is
            // caught below.
            Integer.parseInt(parts[1]);
        } catch (IllegalArgumentException ex) {
            log.error("Wrong server config port: {}", serverName);
            return true;
        }
        return false;
    }
}
