package com.evrorex.service.util;

import android.text.Html;

/**
 * Turns HTML into plain text, e.g. a story's detail page into the starting text of a note.
 */
public class HtmlHelper {

	/**
	 * The text of the HTML, with paragraphs and line breaks kept as new lines; "" for null.
	 */
	@SuppressWarnings("deprecation")
	public static String cleanup(String html) {
		if (html == null || html.trim().length() == 0) {
			return "";
		}
		// script and style bodies are not text
		String body = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
		return Html.fromHtml(body).toString().trim();
	}
}
