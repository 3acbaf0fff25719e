/*
 * Sets the shared search listener's filter position from this button and toggles the activity's
 * search UI; with a null listener a tap does nothing.
 */
package com.evrorex.ui.listeners;

import android.view.View;

public class SearchButtonListener implements View.OnClickListener {

	private SearchListener searchListener;
	private int searchPosition = 0; 
	
	public SearchButtonListener(SearchListener searchListener, int position) {
		super();
		this.searchListener = searchListener;
		this.searchPosition = position;
	}
	
	@Override
	public void onClick(View v) {
		if (searchListener != null) {
			searchListener.setSearchPosition(searchPosition);
			searchListener.getBaseActivity().toggleSearch();
		}
	}

}
