/*
 * Builds the camera view through CameraViewBuilder on populate. After each configuration change,
 * once the base class has handled it, asks the builder to try showing its toolbar again.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.CameraViewBuilder;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class CameraViewDetailFragment extends GenericDetailFragment {
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		CameraViewBuilder.attemptToDisplayToolbar((BaseActivity) getActivity());
	}

	@Override
	public void populate(final Bundle savedState) throws ABSystemException
	{
		CameraViewBuilder.executeCameraViewBuilder((BaseActivity) getActivity());
	}
}
