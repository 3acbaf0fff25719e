package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.ui.framework.Session;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills Mustache templates ("{{title}}", "{{author.name}}", "{{{body}}}", sections such as
 * "{{#query}}q={{query}}{{/query}}") from maps or beans. Values are not HTML-escaped, a missing
 * value gives "", and an empty string counts as false in a section.
 */
public class TemplateParser {

	private static final String TAG = "TemplateParser";
	private static final int MAX_COMPILED = 256;

	private static final TemplateParser instance = new TemplateParser();

	private final Mustache.Compiler compiler = Mustache.compiler()
			.escapeHTML(false)
			.defaultValue("")
			.emptyStringIsFalse(true);

	/** Compiled templates by their text, the least recently used dropped first. */
	private final Map<String, Template> compiled = Collections.synchronizedMap(
			new LinkedHashMap<String, Template>(64, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Template> eldest) {
					return size() > MAX_COMPILED;
				}
			});

	private TemplateParser() {
	}

	public static TemplateParser getInstance() {
		return instance;
	}

	/**
	 * The text filled from the context (a map or a bean); "" for null text. A template that does
	 * not compile is logged and returned as it is.
	 */
	public String parse(String text, Object context) {
		return render(text, context, null);
	}

	/**
	 * A story template's text filled from the story data. Names the data lacks are looked up in
	 * the settings' generic dictionary (the global dictionary). The feed may be null.
	 */
	public String parse(SLFeedModel feed, SLTemplateModel template, String text, Map<String, Object> data) {
		return render(text, data, Session.getInstance().getConfig().getSettings().getGenericDictionary());
	}

	/**
	 * As {@link #parse(SLFeedModel, SLTemplateModel, String, Map)}; used for the short story fields
	 * (title, identifier, search fields, URLs), most of which hold a single tag.
	 */
	public String quickParse(SLFeedModel feed, SLTemplateModel template, String text, Map<String, Object> data) {
		return parse(feed, template, text, data);
	}

	private String render(String text, Object context, Object parentContext) {
		if (text == null || text.length() == 0) {
			return "";
		}
		// nothing to fill
		if (text.indexOf("{{") < 0) {
			return text;
		}
		try {
			Template template = compiled.get(text);
			if (template == null) {
				template = compiler.compile(text);
				compiled.put(text, template);
			}
			Object ctx = context == null ? Collections.<String, Object>emptyMap() : context;
			if (parentContext == null) {
				return template.execute(ctx);
			}
			StringWriter out = new StringWriter();
			template.execute(ctx, parentContext, out);
			return out.toString();
		} catch (MustacheException ex) {
			Log.e(TAG, "Cannot parse template: " + text, ex);
			return text;
		}
	}
}
