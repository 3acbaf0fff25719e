package com.evrorex.custommap.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists the booth dialog's choices by title in a text-view row layout such as
 * android.R.layout.select_dialog_item.
 */
public class ActionButtonAdapter extends ArrayAdapter<ActionButtonInfo> {

	public ActionButtonAdapter(Context context, int resource, List<ActionButtonInfo> items) {
		super(context, resource, items);
	}
}
