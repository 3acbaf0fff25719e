/*
 * Pairs a culture name with that culture's texts by key. getValues returns the held map itself,
 * which starts empty.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;

/**
 * The app's texts for one culture, by key.
 */
public class Localization implements Serializable {

	private static final long serialVersionUID = 1L;

	private String culture;
	private CompactMap<String, String> values = new CompactMap<String, String>();

	public String getCulture() {
		return culture;
	}

	public CompactMap<String, String> getValues() {
		return values;
	}
}
