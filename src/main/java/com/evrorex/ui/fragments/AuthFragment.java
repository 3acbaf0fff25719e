/*
 * Shows a placeholder screen by adding one TextView reading "Auth" to the fragment's root view,
 * which must be a ViewGroup, during populate.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.views.ABWebViewClient;

public class AuthFragment extends GenericDetailFragment {

	private ABWebViewClient mWebViewClient;
	
	@Override
	public void populate(Bundle savedState) throws ABSystemException {
		ViewGroup parent = (ViewGroup)getView();
		TextView tv = new TextView(getContext());
		tv.setText("Auth");
		parent.addView(tv);
	}

}
