/*
 * Feeds a list view one DVRListItem row per DVR_Manager.DVRItem in the given list, reusing
 * recycled rows and rebinding each to its item with the adapter's current edit flag.
 */
package com.evrorex.viewtron.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows a list of DVR sites as DVRListItem rows, in normal or edit mode.
 */
public class SiteAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * The caller's list is kept as given, so changes to it reach the view only after
	 * notifyDataSetChanged.
	 */
	private final List<DVR_Manager.DVRItem> items;
	private final DVRListItem.Listener listener;
	/**
	 * One flag for all rows; SetEditMode rebinds the visible rows by notifying the view.
	 */
	private boolean editMode;

	public SiteAdapter(Context context, List<DVR_Manager.DVRItem> items, DVRListItem.Listener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	public void SetEditMode(boolean editMode) {
		this.editMode = editMode;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DVR_Manager.DVRItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id shifts when earlier items are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is a DVRListItem; otherwise a new row is built with
		// the shared listener.
		DVRListItem row = convertView instanceof DVRListItem ? (DVRListItem) convertView : new DVRListItem(context, listener);
		row.bind(getItem(position), editMode);
		return row;
	}
}
