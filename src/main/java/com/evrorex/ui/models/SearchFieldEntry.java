package com.evrorex.ui.models;

/**
 * One choice of the "search by" spinner of the filter prompt: the template slot (0-based, searchField1 is 0), the
 * title shown (a text that may hold localization placeholders) and the slot's searchField template.
 */
public class SearchFieldEntry {
	private final int id;
	private final String text;
	private final String field;

	public SearchFieldEntry(int id, String text, String field) {
		this.id = id;
		this.text = text;
		this.field = field;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text + " (" + field + ")";
	}
}
