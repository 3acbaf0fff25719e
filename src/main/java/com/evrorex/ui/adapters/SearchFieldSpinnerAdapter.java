/*
 * Feeds the same entry list to the closed spinner and to its drop-down, and both go through getRow
 * with a different platform layout. Each row's text is run through TemplateParser with the
 * session's localization values as the context.
 */
package com.evrorex.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.models.SearchFieldEntry;

import java.util.ArrayList;

/**
 * Spinner rows of the filter prompt's "search by" choice. getItem returns the SearchFieldEntry itself; each row
 * shows the entry's title with the localization placeholders filled in.
 */
public class SearchFieldSpinnerAdapter extends BaseAdapter {
	private ArrayList<SearchFieldEntry> entries;
	private Context context;

	public SearchFieldSpinnerAdapter(ArrayList<SearchFieldEntry> entries, Context context) {
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		this.entries = entries == null ? new ArrayList<SearchFieldEntry>() : entries;
		this.context = context;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public SearchFieldEntry getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the entry rather than the position, so the spinner's selected item id
		// is the entry's own id.
		return entries.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View getRow(int position, View convertView, ViewGroup parent, int layoutId) {
		// A reused view is kept only if it is a TextView; the cast on the inflated view relies on
		// the platform spinner layouts having a TextView as their root.
		TextView row = (convertView instanceof TextView) ? (TextView) convertView
				: (TextView) LayoutInflater.from(context).inflate(layoutId, parent, false);
		String text = getItem(position).getText();
		if (Session.getInstance().getLocalization() != null) {
			// Without localization the raw text, braces included, is shown. Otherwise null text
			// gives "", text without "{{" is kept as it is, and a name the values lack becomes "".
			text = TemplateParser.getInstance().parse(text, Session.getInstance().getLocalization().getValues());
		}
		row.setText(text);
		return row;
	}
}
