/*
 * Lists bookmarked feed items of one bookmark type. populate passes the activity, module,
 * navigation location, type and decor view to BookmarkFeedListBuilder, and the builder's callback
 * ends the progress indicator.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.BookmarkFeedListBuilder;

public class GenericNavigationBookmarkFragment extends GenericNavigationFragment {
	/**
	 * Null unless setType is called before populate; it is passed to the builder as it is.
	 */
	private BookmarkType type;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		BookmarkFeedListBuilder.executeBookmarkFeedListBuilder((BaseActivity)this.getActivity(), getModule(), getNavLocation(), this.type, new OnEndProgressCallBackListener() {
			@Override
			public void onProgressEnd() {
				//Make sure we end the progress dialog
				GenericNavigationBookmarkFragment.this.endProgress();
			}
		}, this.getDecorView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only delegates, so the state restore and options-menu setup in GenericFragment still
		// run.
		return super.onCreateView(inflater, container,
				savedInstanceState);
	}

	public BookmarkType getType() {
		return type;
	}

	public void setType(BookmarkType type) {
		this.type = type;
	}
}
