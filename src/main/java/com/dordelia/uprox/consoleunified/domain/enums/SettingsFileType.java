/*
 * Distinguishes the two settings file kinds, MAIN and INTEGRATION.
 */
package com.dordelia.uprox.consoleunified.domain.enums;

public enum SettingsFileType {
    MAIN, INTEGRATION
}
