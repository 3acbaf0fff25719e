/*
 * Shows one feed story as a detail page. init stores the story and its list position before
 * handing module, location and layout to the parent. populate records them as the session's
 * current story, picks full-screen mode for remote PDF feeds and starts the web page builder,
 * whose callback ends the progress indicator.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.GenericFeedDetailBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.PdfHelper;

public class GenericFeedDetailFragment extends GenericDetailFragment {
	/**
	 * Null until init supplies one; logView then falls back to a module-level event.
	 */
	protected FeedStoryModel story = null;
	protected int storyPosition = 0;

	public void init(Modules module, SLNavigationLocation navigationLocation, int layoutId, FeedStoryModel story, int storyPosition){
		this.story = story;
		this.storyPosition = storyPosition;
		super.init(module, navigationLocation, layoutId);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		Session.getInstance().setCurrentStory(this.storyPosition, this.story);
		if(PdfHelper.getInstance().isViewerSupported() == true){
			// Remote PDF feeds are shown full screen
			this.setFullScreen(this
					.getModule()
					.getFeedUrl()
					.toLowerCase()
					.endsWith(".pdf")
					&& this.getModule().getFeedUrl().indexOf("http") == 0);
		}
		GenericFeedDetailBuilder.executeWebPageBuilder((BaseActivity) this.getActivity(), this.getView(), getModule(), this.story, new OnEndProgressCallBackListener() {
			@Override
			public void onProgressEnd() {
				GenericFeedDetailFragment.this.endProgress();
			}
		});
	}

	@Override
	public void logView() {
		Modules module = this.getModule();
		// Logs a story event when a story is set, a module event otherwise, and nothing when the
		// module is null.
		if(module!= null && this.story != null){
			AnalyticsHelper.logDetailViewEvent(this.getActivity(), module, story);
		}else if(module != null){
			AnalyticsHelper.logModuledViewEvent(this.getActivity(), module);
		}
	}
}
