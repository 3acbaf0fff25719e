/*
 * Shows a module's feed as a slider by running FeedSliderBuilder on the decor view.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.FeedSliderBuilder;

public class GenericNavigationFeedSliderFragment extends GenericNavigationFragment {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		// Progress ends right after this call returns; no builder callback is involved.
		FeedSliderBuilder.executeFeedSliderBuilder((BaseActivity)this.getActivity(), getModule(), this.getDecorView());
		/**
		 * Make sure we end the progress dialog
		 */
		this.endProgress();
	}

}
