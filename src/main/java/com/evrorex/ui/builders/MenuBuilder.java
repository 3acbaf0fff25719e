package com.evrorex.ui.builders;

import com.evrorex.ui.activities.BaseActivity;

/**
 * Rebuilds the top menu (the toolbar's buttons) for what the screen now shows.
 */
public class MenuBuilder {
	private static MenuBuilder instance = new MenuBuilder();

	protected MenuBuilder() {
	}

	public static MenuBuilder getInstance() {
		return instance;
	}

	public void build(BaseActivity baseActivity) {
		if(baseActivity != null && !baseActivity.isFinishing()){
			baseActivity.invalidateOptionsMenu();
		}
	}
}
