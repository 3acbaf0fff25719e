package com.evrorex.service.util;

import java.util.List;
import java.util.Map;

/**
 * Reads a value out of nested maps by a dotted path, e.g. "data.author.name". A segment that is
 * a number indexes a list ("data.tags.0").
 */
public class PropMapper {

	/**
	 * The value at the path, or null when the root or path is null or any segment is missing.
	 */
	public static Object query(Map<String, Object> root, String path) {
		if (root == null || path == null) {
			return null;
		}
		Object current = root;
		for (String segment : path.split("\\.")) {
			if (current instanceof Map) {
				current = ((Map<?, ?>) current).get(segment);
			} else if (current instanceof List) {
				List<?> list = (List<?>) current;
				int index;
				try {
					index = Integer.parseInt(segment.trim());
				} catch (NumberFormatException ex) {
					return null;
				}
				current = index >= 0 && index < list.size() ? list.get(index) : null;
			} else {
				return null;
			}
			if (current == null) {
				return null;
			}
		}
		return current;
	}
}
