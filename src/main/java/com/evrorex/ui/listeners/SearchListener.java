/*
 * Filters a feed list adaptor as the user types in a search box, passing the current search
 * position to every filter call. Text changes re-filter in place. setSearchPosition re-filters
 * with the box's current text and then re-attaches the adaptor to the activity's feed list view.
 * When the box gains focus the soft keyboard is shown; when it loses focus the keyboard is hidden
 * and stopSearching is called.
 */
package com.evrorex.ui.listeners;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdaptor;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class SearchListener implements TextWatcher, View.OnFocusChangeListener {
	
	private EditText searchText;
	/**
	 * Starts at 1 until setSearchPosition changes it.
	 */
	private int searchPosition = 1;

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	private BaseActivity baseActivity;
	private GenericFeedListAdaptor genericFeedAdaptor;

    public SearchListener(GenericFeedListAdaptor genericFeedAdaptor, EditText searchText, BaseActivity baseActivity) {
		super();
		this.genericFeedAdaptor = genericFeedAdaptor;
		this.searchText = searchText;
		this.baseActivity = baseActivity;
	}

	public void setSearchPosition(int position) {
		this.searchPosition = position;
		genericFeedAdaptor.filter(searchPosition, searchText.getText().toString());
		notifyChange();
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Reads the EditText rather than s, so the filter always gets the box's full current text.
		genericFeedAdaptor.filter(searchPosition, searchText.getText().toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	private void notifyChange() {
        // The activity's genericfeed_ListView must be a PullToRefreshListView; setting the adaptor
        // again rebinds the list to the newly filtered data.
        PullToRefreshListView genericFeedView = (PullToRefreshListView) baseActivity.findViewById(R.id.genericfeed_ListView);
        genericFeedView.setAdapter(genericFeedAdaptor);
        genericFeedView.invalidate();
	}

	public void onClick(View v) {
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (hasFocus) {
			Log.i("textbox", "focused");
			imm.showSoftInput(view, 0);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			stopSearching();
		}
	}

	public void stopSearching() {
	}
}
