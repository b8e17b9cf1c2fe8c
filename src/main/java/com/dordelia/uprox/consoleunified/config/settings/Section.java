/*
 * Names one settings section and holds its keys in a list that starts empty and that
 * MainSettingsSections.add appends to in call order.
 */
package com.dordelia.uprox.consoleunified.config.settings;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Section {
    private final String name;
    private final List<Key> keys = new ArrayList<>();
}
