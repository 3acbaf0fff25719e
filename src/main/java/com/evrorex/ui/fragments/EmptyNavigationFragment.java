package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;

/**
 * Marks a screen that has only a detail column. It carries the empty layout because the
 * navigation slot skips fragments without one (and with them the detail that comes along).
 */
public class EmptyNavigationFragment extends GenericNavigationFragment {

	public EmptyNavigationFragment() {
		setLayoutId(R.layout.empty);
	}

	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		// nothing to show
	}
}
