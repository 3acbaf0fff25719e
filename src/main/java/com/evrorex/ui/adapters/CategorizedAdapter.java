package com.evrorex.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter whose rows can be grouped under category headers. With categories on, the rows
 * are, per category, one header row followed by that category's items; an item row is built with
 * its index among all items (headers not counted). With categories off, every row is an item and
 * its index is the row position.
 */
public abstract class CategorizedAdapter extends BaseAdapter {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_CATEGORY = 1;

	/** The latest view built for each item, by category and position within it. */
	private ArrayList<ArrayList<View>> itemViews = new ArrayList<ArrayList<View>>();

	public CategorizedAdapter() {
		super();
	}

	/**
	 * The header row of a category.
	 */
	public abstract View getCategoryView(View convertView, int categoryPosition);

	/**
	 * An item row; itemIndex counts items only.
	 */
	public abstract View getListItemView(View convertView, int itemIndex, int categoryPosition);

	public abstract int itemsInSection(int categoryPosition);

	public abstract boolean isCategoriesEnabled();

	public abstract ArrayList<String> getCategories();

	protected ArrayList<ArrayList<View>> getItemViews() {
		return itemViews;
	}

	/**
	 * The category of a row, its index among all items and its index within the category; the
	 * item indexes are -1 for a header row. For example with categories of 2 and 3 items, row 3
	 * is the second category's header and row 4 is item 2, the first of that category.
	 */
	private int[] locate(int position) {
		int row = 0;
		int itemIndex = 0;
		int categories = getCategories() == null ? 0 : getCategories().size();
		for (int category = 0; category < categories; category++) {
			if (position == row) {
				return new int[] { category, -1, -1 };
			}
			row++;
			int items = itemsInSection(category);
			if (position < row + items) {
				return new int[] { category, itemIndex + position - row, position - row };
			}
			row += items;
			itemIndex += items;
		}
		return new int[] { 0, position, position };
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isCategoriesEnabled()) {
			View v = getListItemView(convertView, position, 0);
			remember(0, position, v);
			return v;
		}
		int[] location = locate(position);
		if (location[1] < 0) {
			return getCategoryView(convertView, location[0]);
		}
		View v = getListItemView(convertView, location[1], location[0]);
		remember(location[0], location[2], v);
		return v;
	}

	private void remember(int category, int index, View v) {
		while (itemViews.size() <= category) {
			itemViews.add(new ArrayList<View>());
		}
		ArrayList<View> views = itemViews.get(category);
		while (views.size() <= index) {
			views.add(null);
		}
		views.set(index, v);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (isCategoriesEnabled() && locate(position)[1] < 0) {
			return TYPE_CATEGORY;
		}
		return TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !isCategoriesEnabled();
	}

	/**
	 * Header rows can't be selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ITEM;
	}
}
