/*
 * Reads the stored bookmarks of one type on a background thread and turns each into a story of a
 * new FeedInfo. Back on the UI thread, it hands that feed to BookmarkFeedListBuilder and then
 * tells the listener that progress has ended. Everything it needs is captured at construction and
 * only read afterwards.
 */
package com.evrorex.service.config.transfer;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.BookmarkFeedListBuilder;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;

/**
 * Loads the stored bookmarks (or notes) of one type as a feed, one story per entry, and hands it
 * to the bookmark list.
 */
public class BookmarkFeedAsyncTask extends AsyncTask<Void, Void, FeedInfo> {

	/**
	 * Serves as the context for BookmarkHelper in the background and as the target of the list
	 * callback.
	 */
	private final BaseActivity baseActivity;
	private final Modules module;
	private final SLNavigationLocation navLocation;
	private final BookmarkType type;
	private final OnEndProgressCallBackListener endProgressCallBackListener;
	private final View parent;

	public BookmarkFeedAsyncTask(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, BookmarkType type,
			OnEndProgressCallBackListener endProgressCallBackListener, View parent) {
		this.baseActivity = baseActivity;
		this.module = module;
		this.navLocation = navLocation;
		this.type = type;
		this.endProgressCallBackListener = endProgressCallBackListener;
		this.parent = parent;
	}

	@Override
	protected FeedInfo doInBackground(Void... params) {
		// Made before the try, so a failed read still returns a feed: empty or partly filled,
		// valid by default, never null.
		FeedInfo feedInfo = new FeedInfo();
		try {
			int index = 0;
			for (Bookmark bookmark : BookmarkHelper.getBookmarks(baseActivity, type)) {
				FeedStoryModel story = BookmarkHelper.toStory(bookmark);
				// Indexes follow the order in which BookmarkHelper returns the bookmarks, so three
				// bookmarks give stories 0, 1 and 2.
				story.setIndex(index++);
				feedInfo.getStories().add(story);
			}
		} catch (Exception ex) {
			Log.e("BookmarkFeedAsyncTask", "Cannot load the " + type + " list.", ex);
		}
		return feedInfo;
	}

	@Override
	protected void onPostExecute(FeedInfo feedInfo) {
		// No list is built into a finishing activity, but the listener below runs either way.
		if (baseActivity != null && !baseActivity.isFinishing()) {
			BookmarkFeedListBuilder.getInstance().callBack(baseActivity, module, navLocation, feedInfo, parent);
		}
		if (endProgressCallBackListener != null) {
			endProgressCallBackListener.onProgressEnd();
		}
	}
}
