/*
 * Describes a settings Key as a map restricted to the requested fields. It reports the key's
 * metadata, the JVM system property with the key's parameter name, and the value found in a
 * settings map given through setSettings.
 */
package com.dordelia.uprox.consoleunified.services.converter;

import com.dordelia.uprox.consoleunified.config.settings.Key;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;

@NoArgsConstructor
@Component
public class KeyConverter extends Converter<Key> {

	/**
	 * Maps a section name to that section's key names and values. It is null until setSettings is
	 * called, and each later call replaces the earlier map.
	 */
	private Map<String, Map<String, String>> settings;

	public void setSettings(Map<String, Map<String, String>> settings) {
		this.settings = settings;
	}

	@Override
	public Map<String, Object> convert(Key object, Collection<String> fields) {
		Map<String, Object> map = new HashMap<>();

		if (fields.contains("section_name")) {
			map.put("section_name", object.getSection().getName());
		}
		if (fields.contains("name")) {
			map.put("name", object.getName());
		}
		if (fields.contains("default_value")) {
			map.put("default_value", object.getDefaultValue());
		}
		if (fields.contains("type")) {
			map.put("type", object.getType().toString());
		}

		if (fields.contains("available_values")) {
			if (object.getAvailableValues() != null) {
				// For example, values a and b become "a, b".
				map.put("available_values", String.join(", ", object.getAvailableValues()));
			} else {
				map.put("available_values", null);
			}
		}

		if (fields.contains("value_in_the_system")) {
			// Looked up by parameter name, not by key name. It is null when the property is unset.
			map.put("value_in_the_system", System.getProperty(object.getParameterName()));
		}

		if (fields.contains("value_in_settings")) {

			// Every branch where no value is found still puts the key with a null value, so a
			// requested field is always present in the result.
			if (settings == null) {
				map.put("value_in_settings", null);
			} else if (settings.containsKey(object.getSection().getName()) &&
					settings.get(object.getSection().getName()).containsKey(object.getName())) {
				map.put("value_in_settings", settings.get(object.getSection().getName()).get(object.getName()));
			} else {
				map.put("value_in_settings", null);
			}
		}

		return map;
	}
}
