package com.evrorex.custommap.view;

import android.content.Context;

import com.evrorex.custommap.map.Exhibitor;

/**
 * One choice of the booth dialog: its title, the exhibitor it acts on and the action code
 * (1 cancel, 2 details, 3/4 add/remove bookmark, 5/6 mark/unmark visited).
 */
public class ActionButtonInfo {

	private final Context context;
	private final Exhibitor exhibitor;
	private final String title;
	private final int action;

	public ActionButtonInfo(Context context, Exhibitor exhibitor, String title, int action) {
		this.context = context;
		this.exhibitor = exhibitor;
		this.title = title;
		this.action = action;
	}

	public Context getContext() {
		return context;
	}

	public Exhibitor getExhibitor() {
		return exhibitor;
	}

	public int getAction() {
		return action;
	}

	/**
	 * The dialog list shows this text.
	 */
	@Override
	public String toString() {
		return title;
	}
}
