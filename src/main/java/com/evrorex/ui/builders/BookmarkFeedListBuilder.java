/*
 * Builds the bookmark list screen for a given bookmark type. build makes sure a dual-pane layout
 * exists and posts creation of the navigation fragment. executeBookmarkFeedListBuilder prepares
 * the view and starts BookmarkFeedAsyncTask, and callBack parses the fetched feed, stores it in
 * the Session and binds the pull-to-refresh list, its header, click handling and the empty-state
 * text.
 */
package com.evrorex.ui.builders;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.BookmarkFeedAsyncTask;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.BookmarkListAdapter;
import com.evrorex.ui.fragments.GenericNavigationBookmarkFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.GenericFeedListListener;
import com.evrorex.ui.listeners.GenericFeedListRefreshListener;
import com.evrorex.ui.tasks.HtmlAsyncTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class BookmarkFeedListBuilder {
	private static BookmarkFeedListBuilder instance = new BookmarkFeedListBuilder();

	protected BookmarkFeedListBuilder() {
	}

	public static BookmarkFeedListBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo, final BookmarkType type) throws ABSystemException {
		// The dual-pane layout is set only when no navigation fragment is present, so an existing
		// one keeps its layout.
		if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
			baseActivity.setContentView(R.layout.dualpane);
		}

		// Posting runs fragment creation on the activity's handler after the current work
		// finishes.
		baseActivity.getHandler().post(new Runnable() {
			public void run() {
				GenericNavigationBookmarkFragment fragment = new GenericNavigationBookmarkFragment();
				fragment.setType(type);
				fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.genericfeed_list_navigation);
				ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, fragment);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void executeBookmarkFeedListBuilder(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, BookmarkType type, final OnEndProgressCallBackListener endProgressCallBackListener,
			View parent) throws ABSystemException {
		// A null activity makes the whole call do nothing.
		if (baseActivity != null) {
			View v = baseActivity.findViewById(R.id.background);
			if (v != null) {
				ModuleBuilder.drawBackground(v, baseActivity);
			}
			
			ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.unknown, module.getTabTitle());

			PullToRefreshListView mListView = (PullToRefreshListView) baseActivity.findViewById(R.id.genericfeed_ListView);
			ModuleBuilder.drawBackground(mListView, baseActivity);
			
			BookmarkFeedAsyncTask task = new BookmarkFeedAsyncTask(baseActivity, module, navLocation, type, endProgressCallBackListener, parent);
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
			// this load run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(HtmlAsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
			
			TextView textViewEmpty = (TextView)baseActivity.findViewById(R.id.text_view_empty);
			// Only the note type gets this fixed empty message; callBack may later replace it with
			// the module's own text.
			if (textViewEmpty != null && type == BookmarkType.note) {
				textViewEmpty.setText("There are no notes on file. Please use the menu button or a menu shortcut in the upper right corner and select 'New Note' to add something to this list.");
			}
		}
	}

	public void callBack(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, FeedInfo feedInfo, View parent) {
		// The outer catch logs any Throwable from binding under the tag callBack, so failures
		// never reach the caller.
		try {
			try {
				// Stories are parsed with an empty template model; on failure the trace is printed
				// and the unparsed feedInfo is used below, while the Session keeps its earlier
				// feed.
				feedInfo = StoryParser.getStories(module, feedInfo, new SLTemplateModel(), baseActivity);
				Session.getInstance().setFeedInfo(feedInfo);
			} catch (ABSystemException e1) {
				e1.printStackTrace();
			}
			
			// Build list
			PullToRefreshListView mListView = (PullToRefreshListView) baseActivity.findViewById(R.id.genericfeed_ListView);
			// Ends any pull-to-refresh in progress and installs the listener for later refreshes.
			mListView.onRefreshComplete();
			mListView.setOnRefreshListener(new GenericFeedListRefreshListener(baseActivity, module, navLocation, null, null));
			
			LinearLayout searchLayout = (LinearLayout) baseActivity.findViewById(R.id.genericfeed_search);
			searchLayout.setVisibility(View.VISIBLE);
			
			// Only stories with data reach the adapter; for example, five parsed stories of which
			// two have null data give a list of three.
			FeedInfo feed = new FeedInfo();
			for (FeedStoryModel story : feedInfo.getStories()) {
				if (story.getData() != null) {
					feed.getStories().add(story);
				}
			}
			
			BookmarkListAdapter genericFeedAdaptor = new BookmarkListAdapter(baseActivity, module, feed, parent);
			try {
				// A header failure is ignored so the list still binds.
				TemplateBuilder.getInstance().buildHeader(genericFeedAdaptor, baseActivity, module, new SLTemplateModel(), searchLayout);
			} catch (ABSystemException ex) {
				
			}
			mListView.setAdapter(genericFeedAdaptor);

			GenericFeedListListener listener = new GenericFeedListListener(baseActivity, module, genericFeedAdaptor);
			mListView.setOnItemClickListener(listener);

			ModuleBuilder.drawBackground(mListView, baseActivity);
			mListView.setVisibility(View.VISIBLE);

			// When the filtered list is empty, the list is hidden and the empty text shown, using
			// the module's no-results text only if it is not blank and otherwise keeping whatever
			// text the view already had.
			if (feed.getStories() == null || feed.getStories().size() == 0) {
				mListView.setVisibility(View.GONE);
				TextView textViewEmpty = (TextView) baseActivity.findViewById(R.id.text_view_empty);
				if (textViewEmpty != null) {
					if (module.getNoResultsText() != null && module.getNoResultsText().trim().length() > 0) {
						textViewEmpty.setText(module.getNoResultsText());
					}

					// The color comes from the config's settings as a hex string converted to an
					// integer.
					textViewEmpty.setTextColor(ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getRandomColor3()));
					textViewEmpty.setVisibility(View.VISIBLE);
				}
			} else {
				TextView textViewEmpty = (TextView) baseActivity.findViewById(R.id.text_view_empty);
				if (textViewEmpty != null) {
					textViewEmpty.setVisibility(View.GONE);
				}
			}
		} catch (Throwable t) {
			Log.e("callBack", "Cannot bind.", t);
		}
	}

	/**
	 * Replaces the shared instance returned by getInstance, for example with a subclass made
	 * through the protected constructor.
	 */
	public static void setInstance(BookmarkFeedListBuilder instance) {
		BookmarkFeedListBuilder.instance = instance;
	}
}
