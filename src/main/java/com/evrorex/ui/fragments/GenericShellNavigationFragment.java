/*
 * Shows a shell list screen built by ShellBuilder. On orientation handling it sets the activity's
 * subheading to the module's tab title and hides it when categories are shown.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.ShellAdapter;
import com.evrorex.ui.builders.ShellBuilder;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GenericShellNavigationFragment extends GenericNavigationFragment {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		ShellBuilder.executeShellBuilder((BaseActivity) this.getActivity(), getModule(), this.getDecorView());
	}

	@Override
	public void onResume() {
		// Only delegates; the toolbar and layout handling come from GenericFragment.
		super.onResume();
	}

	@Override
	public void handleOrientation() {
		super.handleOrientation();
		// getView returns the field filled by setView, so nothing happens before the view is set.
		if(this.getView() != null){
			ListView mListView  = (ListView) this.getView().findViewById(R.id.shell_ListView);
			TextView tabTitle = (TextView) this.getActivity().findViewById(R.id.subheading);
			//Make sure we have good objects
			if(mListView != null && tabTitle != null){
				// The module must be non-null here.
				tabTitle.setText(getModule().getTabTitle());
				// Hide the title when the first category is shown
				ShellAdapter adapter = (ShellAdapter) mListView.getAdapter();
				// Categories ["News", ...] with categories enabled hide the title. A blank first
				// entry such as "  " trims to length 0, so the title stays visible. This method
				// only hides the title and never shows it again.
				if(adapter != null && adapter.getCategories() != null && adapter.getCategories().size() > 0){
					// The first category must be a String, or a ClassCastException
					// is thrown.
					if( adapter.getCategories().get(0) != null && adapter.getCategories().get(0).trim().length() > 0 && adapter.isCategoriesEnabled()) {
						tabTitle.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
