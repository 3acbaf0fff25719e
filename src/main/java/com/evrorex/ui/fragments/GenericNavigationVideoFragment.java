/*
 * Shows a video detail screen by passing the request info from GenericFragment, along with the
 * decor view, to VideoDetailBuilder.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.VideoDetailBuilder;

public class GenericNavigationVideoFragment extends GenericNavigationFragment {
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		// Request info is null unless set via the four-argument init or setRequestInfo. Progress
		// ends as soon as the builder call returns.
		VideoDetailBuilder.executeVideoBuilder((BaseActivity) this.getActivity(), this.getRequestInfo(), this.getDecorView());
		/**
		 * Make sure we end the progress dialog
		 */
		this.endProgress();
	}
}
