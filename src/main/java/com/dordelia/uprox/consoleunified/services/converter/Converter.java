/*
 * Subclasses define how one object becomes a map of the requested fields. The collection form
 * applies that to each element in iteration order and returns a new list, which is empty for an
 * empty input.
 */
package com.dordelia.uprox.consoleunified.services.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Turns objects into maps holding only the requested field names.
 */
public abstract class Converter<T> {

	public abstract Map<String, Object> convert(T object, Collection<String> fields);

	public List<Map<String, Object>> convert(Collection<? extends T> objects, Collection<String> fields) {
		List<Map<String, Object>> res = new ArrayList<>();
		for (T object : objects) {
			res.add(convert(object, fields));
		}
		return res;
	}
}
