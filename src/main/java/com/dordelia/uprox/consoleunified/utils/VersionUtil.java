/*
 * Reads the "version" property from BuildConfig.properties on the classpath and returns
 * "undefined" when the file is missing or unreadable. A file without the property yields null.
 */
package com.dordelia.uprox.consoleunified.utils;

import com.dordelia.uprox.consoleunified.ConsoleUnifiedApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionUtil {
    private VersionUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static String readVersionIfAny() {
        Properties versionProperties = new Properties();
        try (InputStream stream = ConsoleUnifiedApplication.class.getClassLoader().getResourceAsStream("BuildConfig.properties")) {
            versionProperties.load(stream);
            return versionProperties.getProperty("version");
        } catch (NullPointerException | IOException e) {//NOSONAR
            return "undefined";
        }
    }
}
