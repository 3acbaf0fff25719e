/*
 * Base for top-level navigation screens; each subclass implements populate. When the activity is
 * created, it logs the module view unless the action bar is holo styled and runs the module's
 * first-load actions. On attach it turns off the up button of a BaseActivity's action bar.
 * isNavConstructed reports true for every navigation fragment that does not override it.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.listeners.OnActionSearchListener;

/**
 * This class is used to manage the navigational lifecycle.
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class GenericNavigationFragment extends GenericDetailFragment {
	/**
	 * Kept for callers through the getter and setter; this class does not read it itself.
	 */
	private OnActionSearchListener onActionBarSearch;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// With a holo action bar, no module view event is logged here.
		if(ActionBarBuilder.getInstance().isHolo() == false){
			//Log the view
			AnalyticsHelper.logModuledViewEvent(this.getActivity(), getModule());
		}
		//Handle FirstLoaded actions
		ActionHandler.getInstance().handleFirstLoadActionForModule((BaseActivity)this.getActivity(), getModule());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		/**
		 * Hide the up navigation button
		 */
		if(activity instanceof BaseActivity){
			// getSupportActionBar returns null when the activity has no action bar, hence the
			// check below.
			ActionBar actionBar = ((BaseActivity) activity).getSupportActionBar();
			if(actionBar != null){
				if(this.getModule() != null && this.getModule().getParent() != null){
		    		actionBar.setDisplayHomeAsUpEnabled(false);
				}else{
		    		actionBar.setDisplayHomeAsUpEnabled(false);
				}
			}
		}
	}

	@Override
	public boolean isNavConstructed(){
		// Returns true unconditionally, so every subclass reports true unless it overrides this.
		return true;
	}
	/**
	 * This Method is made available to expose the details
	 * of this fragment
	 * @param savedInstanceState
	 */
	@Override
	public abstract void populate(Bundle savedInstanceState) throws ABSystemException; 

	public OnActionSearchListener getOnActionBarSearch() {
		return onActionBarSearch;
	}

	public void setOnActionBarSearch(OnActionSearchListener onActionBarSearch) {
		this.onActionBarSearch = onActionBarSearch;
	}
}
