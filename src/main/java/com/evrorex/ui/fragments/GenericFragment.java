/*
 * Base fragment holding the module, navigation location, layout id, optional request info and a
 * button list for its subclasses. init sets these before the fragment is shown.
 * onSaveInstanceState writes location, module id and layout id, and restoreState reads them back
 * at three lifecycle points, looking the module up again in Session by its id. getView is
 * overridden to return a field that subclasses fill through setView, so this class creates no view
 * itself. onResume refreshes the options menu and bottom padding and sets the toolbar up once per
 * activity.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class GenericFragment extends Fragment{
	/**
	 * Returned by getView instead of the framework's view; it stays null until setView is called
	 * and is cleared again in onDestroyView.
	 */
	protected View view = null;
	private int layoutId;
	private RequestInfo requestInfo;
	/**
	 * Only appended to through addButton. getButtons hands out this same list, and it is not part
	 * of the saved state.
	 */
	private ArrayList<ButtonInfo> buttons = new ArrayList<ButtonInfo>();
	/**
	 * Navigation Location of this fragment
	 */
	private SLNavigationLocation navLocation = SLNavigationLocation.unknown;
	/**
	 * Module Reference
	 */
	protected Modules module = null;

	public void init(Modules module, SLNavigationLocation navigationLocation, int layoutId){
		this.module = module;
		this.navLocation = navigationLocation;
		this.layoutId = layoutId;
	}

	/**
	 * Same as the three-argument init plus request info, which otherwise stays null unless
	 * setRequestInfo is called.
	 */
	public void init(Modules module, SLNavigationLocation navigationLocation, int layoutId, RequestInfo requestInfo){
		this.module = module;
		this.navLocation = navigationLocation;
		this.layoutId = layoutId;
		this.requestInfo = requestInfo;
	}
	/**
	 * This is the main module reference
	 * @return
	 */
	public Modules getModule() {
		return module;
	}
	/**
	 * This is the main module reference
	 * @param module
	 */
	public void setModule(Modules module) {
		this.module = module;
	}

	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	public void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	public SLNavigationLocation getNavLocation() {
		return navLocation;
	}

	public void setNavLocation(SLNavigationLocation navLocation) {
		this.navLocation = navLocation;
	}

	public ArrayList<ButtonInfo> getButtons() {
		return buttons;
	}

	public void addButton(ButtonInfo buttonInfo){
		this.buttons.add(buttonInfo);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// All three keys are written together and only when a module is set. With no module
		// nothing is saved, and restoreState then leaves the fields as they are. Request info and
		// buttons are never saved.
		if(outState != null){
			if(this.module != null){
				outState.putString("navLocation", navLocation.toString());
				outState.putInt("moduleId", module.getModuleId());
				outState.putInt("layoutId", layoutId);
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onViewStateRestored(Bundle savedInstanceState) {
		this.restoreState(savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restoring here, in onActivityCreated and in onViewStateRestored reads the same bundle
		// each time, so repeated calls yield the same values.
		this.restoreState(savedInstanceState);
		setHasOptionsMenu(true);
		// The base Fragment implementation returns null, so this class adds no view of its own.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		this.restoreState(savedInstanceState);
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * Restores the navigation location, module and layout id from the saved state.
	 * @param savedInstanceState
	 */
	public void restoreState(Bundle savedInstanceState){
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey("navLocation")){
				// valueOf needs the saved string to be a constant name of SLNavigationLocation,
				// which holds when toString gives the name; any other string makes it throw
				// IllegalArgumentException.
				navLocation = SLNavigationLocation.valueOf(savedInstanceState.getString("navLocation"));
			}
			if(savedInstanceState.containsKey("moduleId")){
				int moduleId = savedInstanceState.getInt("moduleId");
				// The module object itself is not stored. For a saved id of 7, whatever Session
				// returns for 7, including null, replaces the field.
				module = Session.getInstance().getModuleById(moduleId);
			}
			if(savedInstanceState.containsKey("layoutId")){
				layoutId = savedInstanceState.getInt("layoutId");
			}
		}
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	public void onResume() {
		super.onResume();
		final FragmentActivity activity = this.getActivity();
		// Checks the fragment's own view field, so no layout listener is added while setView has
		// not been called.
		if(this.getView() != null && this.getView().getViewTreeObserver() != null){
			// Added to and removed from the window's observer: the fragment view's observer is
			// another one once the view has left the window, and the listener would stay.
			final View view = activity.getWindow().getDecorView();
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener runs once, on the next global layout, and then removes itself.
					// removeOnGlobalLayoutListener exists only from API 16, hence the older call
					// below that level.
					activity.invalidateOptionsMenu();
					ActionBarBuilder.getInstance().adjustBottomNavigationBarPadding(activity);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}else{
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
		// Set up the toolbar once if the activity has not done so yet
		if(this.getActivity() instanceof ABActivity){
			// The flag lives on the activity, so ActionBarBuilder.init runs once per activity
			// however many fragments resume in it.
			synchronized (this) { 
				if( !((ABActivity)this.getActivity()).getIsToolbarSetup() ){	
					((ABActivity)this.getActivity()).setIsToolbarSetup(true);
					ActionBarBuilder.getInstance().init( (ABActivity)this.getActivity());
				}
			}
		}
		// Also refreshed right away, before the layout pass runs the listener.
		this.getActivity().invalidateOptionsMenu();
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null) {
            // Removes every child of the parent, not only this view, then drops the field so
            // getView returns null afterwards.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
        view = null;
    }

	@Override
	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

    @SuppressWarnings("deprecation")
	public void logView(){
		Modules module = this.getModule();
		if(module != null){
			AnalyticsHelper.logModuledViewEvent(this.getActivity(), module);
		}
    }
}
