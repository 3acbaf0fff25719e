/*
 * Shows an HTML detail page for a feed story. init stores the story and position before the parent
 * init. populate makes them the session's current story and runs the HTML builder with the module
 * and the force-refresh flag; the builder's callback or the catch block ends progress. logView
 * logs a story event when a story exists and a module event otherwise.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.GenericFeedDetailBuilder;
import com.evrorex.ui.framework.Session;

public class GenericHtmlDetailFragment extends GenericDetailFragment {
	private FeedStoryModel story = null;
	private int storyPosition = 0;
	/**
	 * False by default and set through setForceRefresh before populate runs; it is read only when
	 * populate passes it to the builder.
	 */
	private boolean forceRefresh = false;

	public void init(Modules module, SLNavigationLocation navigationLocation, int layoutId, FeedStoryModel story, int storyPosition){
		this.story = story;
		this.storyPosition = storyPosition;
		super.init(module, navigationLocation, layoutId);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		// Any exception, including ABSystemException, is logged and swallowed, so populate never
		// reports a failure; progress then ends here, as the builder will not call back.
		try{
			Session.getInstance().setCurrentStory(this.storyPosition, this.story);
			// The story itself is not passed to the builder. It reaches the builder only through
			// the session's current story, set just above.
			GenericFeedDetailBuilder.executeHtmlBuilder((BaseActivity) this.getActivity(), this.getView(), getModule(), this.isForceRefresh(), new OnEndProgressCallBackListener() {
				@Override
				public void onProgressEnd() {
					GenericHtmlDetailFragment.this.endProgress();
				}
			});
		}catch(Exception e) {
			Log.e("GenericHtmlDetailFragment", "populate failed: " + e.getMessage(), e);
			endProgress();
		}
	}

	@Override
	public void logView(){
		Modules module = this.getModule();
		// Nothing is logged when the module is null.
		if(module!= null && this.story != null){
			AnalyticsHelper.logDetailViewEvent(this.getActivity(), module, story);
		}else if(module != null){
			AnalyticsHelper.logModuledViewEvent(this.getActivity(), module);
		}
	}

	private boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	public FeedStoryModel getStory() {
		return story;
	}

	public int getStoryPosition() {
		return storyPosition;
	}

	/**
	 * Changing the story or position after populate has no effect until populate runs again, since
	 * only populate copies them into Session.
	 */
	public void setStory(FeedStoryModel story) {
		this.story = story;
	}

	public void setStoryPosition(int storyPosition) {
		this.storyPosition = storyPosition;
	}
}
