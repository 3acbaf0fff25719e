/*
 * Starts a location-based search for a fixed module through the shared SearchHelper on every
 * click, using the activity given at construction.
 */
package com.evrorex.ui.listeners;

import android.view.View;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.SearchHelper;
import com.evrorex.ui.activities.BaseActivity;

public class SearchLocationButtonListener implements View.OnClickListener {
	
	private BaseActivity baseActivity;
	private Modules module;
	
	public SearchLocationButtonListener(BaseActivity baseActivity, Modules module) {
		this.baseActivity = baseActivity;
		this.module = module;
	}

	@Override
	public void onClick(View v) {
		SearchHelper.getInstance().executeLocationSearch(baseActivity, module);
	}

}
