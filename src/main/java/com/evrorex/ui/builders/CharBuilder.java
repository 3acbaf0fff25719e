/*
 * Holds one shared instance, returned by getInstance, and declares nothing else.
 */
package com.evrorex.ui.builders;

public class CharBuilder {
	private static CharBuilder instance = new CharBuilder();

	protected CharBuilder() {
	}

	public static CharBuilder getInstance() {
		return instance;
	}
}
