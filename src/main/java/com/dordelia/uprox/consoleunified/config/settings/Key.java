package com.dordelia.uprox.consoleunified.config.settings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One key of a settings section: its name in the ini file, the system property it fills, its
 * default and what values it takes.
 */
@Getter
@AllArgsConstructor
public class Key {
    public enum Type { STRING, INTEGER, BOOLEAN, ENUM }

    private final Section section;
    private final String name;
    private final String parameterName;
    private final String defaultValue;
    private final Type type;
    /**
     * The values an ENUM key takes; null for the other types.
     */
    private final List<String> availableValues;

    public boolean isValidValue(String value) {
        if (value == null) {
            return false;
        }
        return switch (type) {
            case INTEGER -> value.matches("-?\\d{1,18}");
            case BOOLEAN -> "true".equals(value) || "false".equals(value);
            case ENUM -> availableValues.contains(value);
            case STRING -> true;
        };
    }

    @Override
    public String toString() {
        return "[" + section.getName() + "] " + name + " (" + parameterName + ")";
    }
}
