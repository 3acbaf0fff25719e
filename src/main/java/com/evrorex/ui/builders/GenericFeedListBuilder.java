package com.evrorex.ui.builders;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.ui.helpers.SurveyHelper;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdaptor;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.GenericFeedListListener;
import com.evrorex.ui.listeners.GenericFeedListRefreshListener;
import com.evrorex.ui.listeners.OnActionSearchListener;
import com.evrorex.ui.tasks.StoryLookupAsyncTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The list of a feed module: its stories, filtered, sorted and drawn with the module's template, in a list that is
 * refreshed by pulling it down. The search bar of the module (when it has a search URL) and the action bar search
 * narrow the rows; a tap opens the story's detail. An empty list shows the module's noResultsText.
 */
public class GenericFeedListBuilder {
	private static GenericFeedListBuilder instance = new GenericFeedListBuilder();

	protected GenericFeedListBuilder() {
	}

	public static GenericFeedListBuilder getInstance() {
		return instance;
	}

	/**
	 * Told once a navigation fragment has been put in place.
	 */
	public interface OnCallback {
		public void callback();
	}

	/**
	 * Shows the list of the request's module. A request naming a story by key (a deep link) also opens that story
	 * once it is found.
	 */
	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
		if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
			baseActivity.setContentView(R.layout.dualpane);
		}

		final boolean forceRefresh = requestInfo.isForceRefresh();
		baseActivity.getHandler().post(new Runnable() {
			public void run() {
				FeedListFragment fragment = new FeedListFragment();
				fragment.setForceRefresh(forceRefresh);
				fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.genericfeed_list_navigation);
				ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, fragment);
			}
		});

		if (!ConvertHelper.isEmpty(requestInfo.getKeyName()) && !ConvertHelper.isEmpty(requestInfo.getKeyValue())) {
			new StoryLookupAsyncTask(baseActivity, requestInfo).execute();
		}
	}

	/**
	 * Fills the fragment's list: background and header now, the stories when the feed has loaded.
	 */
	private void executeGenericFeedListBuilder(final BaseActivity baseActivity, final FeedListFragment fragment, boolean forceRefresh) {
		View parent = fragment.getDecorView();
		Modules module = fragment.getModule();
		View background = parent.findViewById(R.id.background);
		if (background != null) {
			ModuleBuilder.drawBackground(background, baseActivity);
		}

		ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.unknown, module.getTabTitle());

		PullToRefreshListView mListView = (PullToRefreshListView) parent.findViewById(R.id.genericfeed_ListView);
		ModuleBuilder.drawBackground(mListView, baseActivity);

		new FeedAsyncTask(baseActivity, module, forceRefresh, new FeedAsyncTask.OnFeedLoadedListener() {
			@Override
			public void onFeedLoaded(FeedInfo feedInfo) {
				callBack(baseActivity, fragment, feedInfo);
				fragment.endProgress();
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Binds the loaded stories to the fragment's list.
	 */
	private void callBack(BaseActivity baseActivity, GenericNavigationFragment fragment, FeedInfo feedInfo) {
		if (baseActivity.isFinishing() || !fragment.isAdded() || fragment.getView() == null) {
			return;
		}
		try {
			View parent = fragment.getView();
			Modules module = fragment.getModule();
			if (feedInfo == null) {
				feedInfo = new FeedInfo();
			}
			// a form viewer also lists the form entries stored on this device, after the feed's own
			if (SLModuleType.formviewer.toString().equalsIgnoreCase(module.getModuleType())) {
				FeedInfo listed = new FeedInfo();
				listed.getStories().addAll(feedInfo.getStories());
				listed.getStories().addAll(SurveyHelper.getFormFeedData().getStories());
				feedInfo = listed;
			}

			PullToRefreshListView mListView = (PullToRefreshListView) parent.findViewById(R.id.genericfeed_ListView);
			mListView.onRefreshComplete();
			mListView.setOnRefreshListener(new GenericFeedListRefreshListener(baseActivity, module, fragment.getNavLocation(), module.getFeedUrl(),
					new CacheSettings(module.getCacheId(), module.getCacheTime())));

			final GenericFeedListAdaptor genericFeedAdaptor = new GenericFeedListAdaptor(baseActivity, module, feedInfo, false, parent, fragment.getNavLocation());
			SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
			LinearLayout searchLayout = (LinearLayout) parent.findViewById(R.id.genericfeed_search);
			try {
				TemplateBuilder.getInstance().buildHeader(genericFeedAdaptor, baseActivity, module, template, searchLayout);
			} catch (ABSystemException ex) {
				Log.e("GenericFeedListBuilder", "Cannot build the search bar.", ex);
			}
			mListView.setAdapter(genericFeedAdaptor);
			mListView.setOnItemClickListener(new GenericFeedListListener(baseActivity, module, genericFeedAdaptor));

			// the action bar search narrows the rows by the first search field
			fragment.setOnActionBarSearch(new OnActionSearchListener() {
				@Override
				public void performSearch(String string) {
					genericFeedAdaptor.filter(1, string);
				}
			});

			TextView textViewEmpty = (TextView) parent.findViewById(R.id.text_view_empty);
			if (feedInfo.getStories().isEmpty()) {
				mListView.setVisibility(View.GONE);
				if (textViewEmpty != null) {
					if (!ConvertHelper.isEmpty(module.getNoResultsText())) {
						textViewEmpty.setText(module.getNoResultsText());
					}
					textViewEmpty.setTextColor(ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getRandomColor3(), Color.DKGRAY));
					textViewEmpty.setVisibility(View.VISIBLE);
				}
			} else {
				mListView.setVisibility(View.VISIBLE);
				if (textViewEmpty != null) {
					textViewEmpty.setVisibility(View.GONE);
				}
			}
		} catch (RuntimeException ex) {
			Log.e("GenericFeedListBuilder", "Cannot bind the list of " + fragment.getModule().getRouteId(), ex);
		}
	}

	/**
	 * Navigation fragment of a feed list. After a re-creation by the system it loads the feed from the cache.
	 */
	public static class FeedListFragment extends GenericNavigationFragment {
		private boolean forceRefresh = false;

		void setForceRefresh(boolean forceRefresh) {
			this.forceRefresh = forceRefresh;
		}

		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			getInstance().executeGenericFeedListBuilder((BaseActivity) getActivity(), this, forceRefresh);
			forceRefresh = false;
		}
	}
}
