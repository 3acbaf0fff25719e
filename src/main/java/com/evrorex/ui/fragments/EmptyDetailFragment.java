package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;

/**
 * Fills a detail or popup slot that shows nothing. It carries the empty layout because the slots
 * skip fragments without one.
 */
public class EmptyDetailFragment extends GenericDetailFragment {

	public EmptyDetailFragment() {
		setLayoutId(R.layout.empty);
	}

	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		// nothing to show
	}
}
