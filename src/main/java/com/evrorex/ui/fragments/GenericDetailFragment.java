package com.evrorex.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.listeners.OnActivityStateChange;

/**
 * Base of every fragment placed in a navigation, detail or popup slot. It inflates the layout
 * given to init and fills it through populate once the view is attached to the activity, so
 * populate may look views up in the fragment's view as well as in the activity.
 */
public abstract class GenericDetailFragment extends GenericFragment {
	private boolean fullScreen = false;
	private String buttonSetId;
	private MultiTypedMap params = new MultiTypedMap();
	private OnActivityStateChange onActivityStateChange;

	/**
	 * Fills the fragment's view.
	 * @param savedInstanceState the saved state, or null for a fresh view or a reload
	 * @throws ABSystemException
	 */
	public abstract void populate(Bundle savedInstanceState) throws ABSystemException;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = null;
		// A fragment without a layout has no view; populate still runs.
		if(getLayoutId() > 0){
			v = inflater.inflate(getLayoutId(), container, false);
		}
		setView(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view is in the activity's hierarchy by now.
		try {
			populate(savedInstanceState);
		} catch (ABSystemException ex) {
			Log.e("GenericDetailFragment", "populate failed: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(onActivityStateChange != null){
			onActivityStateChange.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(onActivityStateChange != null){
			onActivityStateChange.pause();
		}
	}

	/**
	 * Called when the content has finished loading. The toolbar is rebuilt so its buttons (bookmark
	 * state, previous/next) match what is now shown. Nothing blocks the screen while loading, since
	 * many fragments never call this.
	 */
	public void endProgress() {
		final Activity activity = getActivity();
		if(activity != null && !activity.isFinishing()){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isAdded()){
						activity.invalidateOptionsMenu();
					}
				}
			});
		}
	}

	/**
	 * The root the builders fill: this fragment's view, or the activity's decor view while the
	 * fragment has none.
	 */
	public View getDecorView() {
		if(getView() != null){
			return getView();
		}
		if(getActivity() != null && getActivity().getWindow() != null){
			return getActivity().getWindow().getDecorView();
		}
		return null;
	}

	/**
	 * Re-runs populate on the current view.
	 */
	public void reload() {
		if(getView() == null){
			return;
		}
		try {
			populate(null);
		} catch (ABSystemException ex) {
			Log.e("GenericDetailFragment", "reload failed: " + ex.getMessage(), ex);
		}
	}

	/**
	 * A full-screen fragment hides the other column.
	 */
	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	/**
	 * A button set id that overrides the module's while this fragment is the detail.
	 */
	public String getButtonSetId() {
		return buttonSetId;
	}

	public void setButtonSetId(String buttonSetId) {
		this.buttonSetId = buttonSetId;
	}

	/**
	 * True for navigation fragments.
	 */
	public boolean isNavConstructed() {
		return false;
	}

	/**
	 * Called after the columns were rearranged; subclasses adjust their views.
	 */
	public void handleOrientation() {
	}

	/**
	 * The listener is told when this fragment pauses and resumes.
	 */
	public void setOnActivityStateChange(OnActivityStateChange onActivityStateChange) {
		this.onActivityStateChange = onActivityStateChange;
	}

	public MultiTypedMap getParams() {
		return params;
	}

	public void setParams(MultiTypedMap params) {
		this.params = params == null ? new MultiTypedMap() : params;
	}

	/**
	 * The parameter as a number; 0 when absent or not a number.
	 */
	public int getParamInteger(String key) {
		Object value = params.get(key);
		if(value instanceof Number){
			return ((Number) value).intValue();
		}
		if(value != null){
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException ex) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * The parameter as text; null when absent.
	 */
	public String getParamString(String key) {
		Object value = params.get(key);
		return value == null ? null : value.toString();
	}
}
