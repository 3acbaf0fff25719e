/*
 * Opens a bookmarked story in the viewer its template asks for. It records the story and its
 * position in the Session, fetches the story's template and dispatches on the detail type: image
 * flipper, web page, or HTML by default. The web page and HTML builders receive a callback that
 * calls endProgress when they finish.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.BookmarkFeedDetailBuilder;
import com.evrorex.ui.builders.ImageFlipperBuilder;
import com.evrorex.ui.framework.Session;

public class BookmarkDetailFragment extends GenericFeedDetailFragment {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void populate(Bundle savedState) throws ABSystemException {
		Session.getInstance().setCurrentStory(storyPosition, story);
		SLTemplateModel template = BookmarkHelper.getStoryTemplate(story);
		// Without a template or its options nothing is built and no end-progress callback is
		// registered.
		if (template == null || template.getOptions() == null) {
			return;
		}
		switch(template.getOptions().getDetailType()) {
		
		case imageviewer:
			// The flipper gets the session's feed and the story position rather than the story
			// itself.
			ImageFlipperBuilder.getInstance().executeFlipperBuilder((BaseActivity)getActivity(), Session.getInstance().getFeedInfo(), storyPosition);
			break;
		case webpage:
			BookmarkFeedDetailBuilder.getInstance().executeWebPageBuilder((BaseActivity)getActivity(), getModule(), story, new OnEndProgressCallBackListener() {
				@Override
				public void onProgressEnd() {
					endProgress();
				}
			});
			break;
		default:
			BookmarkFeedDetailBuilder.getInstance().executeHtmlBuilder(
					(BaseActivity)getActivity(), 
					getView(), 
					module,
					new OnEndProgressCallBackListener() {
						@Override
						public void onProgressEnd() {
							endProgress();
						}
					});
			break;
		}
	}

}
