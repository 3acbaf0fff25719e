/*
 * Runs a search when Enter is pressed in a search field. For a remote-search module the field's
 * text goes to SearchHelper; any other module just toggles the activity's search UI.
 */
package com.evrorex.ui.listeners;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.SearchHelper;
import com.evrorex.ui.activities.BaseActivity;

public class SearchRemoteOnKeyListener implements View.OnKeyListener {

	private BaseActivity baseActivity;
	private Modules module;
	
	public SearchRemoteOnKeyListener(BaseActivity baseActivity, Modules module) {
		this.baseActivity = baseActivity;
		this.module = module;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
        // Both the down and up events of Enter are consumed, but only the up event acts, so one
        // press triggers one search.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
        	if (event.getAction() != KeyEvent.ACTION_UP) {
        		// one press: only its key-up searches
        	} else if (SearchHelper.getInstance().isRemoteSearch(module)) {
	        	// The view is cast to EditText, so this listener must be attached to one.
	        	String searchQuery = ((EditText)v).getText().toString();
	        	SearchHelper.getInstance().executeRemoteSearch(baseActivity, module, searchQuery, false);
        	} else {
        		baseActivity.toggleSearch();
        	}
        	handled = true;
        }
		return handled;
	}

}
