package com.evrorex.ui.helpers;

import com.evrorex.service.util.PropMapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * Reads a nested value of a feed item as text, from the item's map or from its JSON tree.
 */
public class DataHelper
{

	/** The story filters name item fields "data.<field>"; the raw JSON item has no "data" wrapper. */
	private static final String DATA = "data";

	/**
	 * The text at a dotted path of a JSON item, or null when it is missing or not a value. A
	 * leading "data." is skipped when the item has no field "data", so the filter
	 * "data.category == 'tech'" reads the item's "category" here as it does on the in-memory path.
	 */
	public static String getNestedValue(JsonNode node, String path)
	{
		if (node == null || path == null)
		{
			return null;
		}
		String[] parts = path.split("\\.");
		int start = 0;
		if (parts.length > 1 && DATA.equals(parts[0]) && !node.has(DATA))
		{
			start = 1;
		}
		JsonNode current = node;
		for (int i = start; i < parts.length; i++)
		{
			if (current.isArray())
			{
				try
				{
					current = current.get(Integer.parseInt(parts[i].trim()));
				}
				catch (NumberFormatException ex)
				{
					return null;
				}
			}
			else
			{
				current = current.get(parts[i]);
			}
			if (current == null)
			{
				return null;
			}
		}
		if (current.isNull() || current.isContainerNode())
		{
			return null;
		}
		return current.asText();
	}

	/**
	 * The value at the path parts ("author", "name") of an item map as text, or null when missing.
	 */
	public static String getNestedValue(Map<String, Object> data, String[] parts)
	{
		if (data == null || parts == null)
		{
			return null;
		}
		StringBuilder path = new StringBuilder();
		for (String part : parts)
		{
			if (path.length() > 0)
			{
				path.append('.');
			}
			path.append(part);
		}
		return getNestedValue(data, path.toString());
	}

	/**
	 * The value at a dotted path of an item map as text, or null when missing.
	 */
	public static String getNestedValue(Map<String, Object> data, String path)
	{
		Object value = PropMapper.query(data, path);
		return value == null ? null : String.valueOf(value);
	}
}
