package com.evrorex.ui.builders;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLDetailViewType;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLViewTransitionOption;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericFeedDetailFragment;
import com.evrorex.ui.fragments.GenericHtmlDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.tasks.StoryLookupAsyncTask;

/**
 * The detail view of a feed story. The module's detail template (its list template when it has none) chooses the
 * view: the story page rendered from detailHtml (the default; a detailWebUrl with ".pdf" opens the PDF viewer), the
 * story's detailWebUrl (webpage), the image viewer (imageviewer) or the story's list action (action). The web page
 * and HTML work is shared with BookmarkFeedDetailBuilder.
 */
public class GenericFeedDetailBuilder {
	private static GenericFeedDetailBuilder instance = new GenericFeedDetailBuilder();

	protected GenericFeedDetailBuilder() {
	}

	public static GenericFeedDetailBuilder getInstance() {
		return instance;
	}

	/**
	 * Shows the story of the request, else the session's current story. A request that is not for the detail view
	 * but names a story by key (a deep link to a single-view module) looks the story up first.
	 */
	public void build(BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {
		SLNavigationLocation navLocation = requestInfo.getNavLocation();
		if (navLocation != SLNavigationLocation.detail && navLocation != SLNavigationLocation.popover
				&& !ConvertHelper.isEmpty(requestInfo.getKeyName()) && !ConvertHelper.isEmpty(requestInfo.getKeyValue())) {
			new StoryLookupAsyncTask(baseActivity, requestInfo).execute();
			return;
		}

		FeedStoryModel story = requestInfo.getStory();
		int storyPosition = requestInfo.getStoryPosition();
		if (story == null || storyPosition < 0) {
			story = Session.getInstance().getCurrentStory();
			storyPosition = Session.getInstance().getStoryPosition();
		} else {
			Session.getInstance().setCurrentStory(storyPosition, story);
		}
		if (story == null) {
			Log.w("GenericFeedDetailBuilder", "No story to show for module " + requestInfo.getModule().getRouteId());
			return;
		}
		buildDetail(baseActivity, requestInfo, story, storyPosition);
	}

	/**
	 * The home detail beside a shell: the first story of the module, shown in the detail column when the screen has
	 * two columns.
	 */
	public void buildDetailFragment(final BaseActivity baseActivity, final Modules module) {
		if (!ActionBarBuilder.getInstance().isWideScreen()) {
			return;
		}
		final RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.detail);
		requestInfo.addTransitionOptionsFromString(SLViewTransitionOption.REPLACE.name());

		// the lookup task loads the module's feed and applies its template; the first story is shown here
		new StoryLookupAsyncTask(baseActivity, requestInfo) {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(Object result) {
				FeedInfo feedInfo = (FeedInfo) result;
				if (baseActivity.isFinishing() || feedInfo == null || feedInfo.getStory(0) == null) {
					return;
				}
				Session.getInstance().setFeedInfo(feedInfo);
				Session.getInstance().setCurrentStory(0, feedInfo.getStory(0));
				buildDetail(baseActivity, requestInfo, feedInfo.getStory(0), 0);
			}
		}.execute();
	}

	/**
	 * The detail template of the module, else its list template.
	 */
	private static SLTemplateModel getDetailTemplate(Modules module) {
		int templateId = module.getDetailTemplateId() > 0 ? module.getDetailTemplateId() : module.getTemplateId();
		return Session.getInstance().getConfig().getTemplates().get(templateId);
	}

	private void buildDetail(BaseActivity baseActivity, RequestInfo requestInfo, FeedStoryModel story, int storyPosition) {
		Modules module = requestInfo.getModule();
		SLTemplateModel template = getDetailTemplate(module);
		SLDetailViewType detailType = (template == null || template.getOptions() == null) ? SLDetailViewType.unknown : template.getOptions().getDetailType();

		GenericDetailFragment fragment;
		switch (detailType) {
		case imageviewer:
			FeedInfo feedInfo = Session.getInstance().getFeedInfo();
			if (feedInfo == null || feedInfo.getStory(storyPosition) == null) {
				// the story is not part of the session's list: show its picture alone
				feedInfo = new FeedInfo();
				feedInfo.getStories().add(story);
				storyPosition = 0;
			}
			ImageFlipperBuilder.ImageFlipperFragment flipperFragment = new ImageFlipperBuilder.ImageFlipperFragment();
			flipperFragment.setFeed(feedInfo, storyPosition);
			fragment = flipperFragment;
			fragment.init(module, requestInfo.getNavLocation(), R.layout.image_flipper);
			break;
		case webpage:
			GenericFeedDetailFragment webFragment = new GenericFeedDetailFragment();
			webFragment.init(module, requestInfo.getNavLocation(), R.layout.webview, story, storyPosition);
			fragment = webFragment;
			break;
		case action:
			if (!ConvertHelper.isEmpty(story.getListAction())) {
				ActionHandler.getInstance().handleAction(baseActivity, module, story.getListAction());
				return;
			}
			// without an action the story page is shown
		default:
			GenericHtmlDetailFragment htmlFragment = new GenericHtmlDetailFragment();
			htmlFragment.init(module, requestInfo.getNavLocation(), R.layout.webview, story, storyPosition);
			htmlFragment.setForceRefresh(requestInfo.isForceRefresh());
			fragment = htmlFragment;
			break;
		}
		addFragment(baseActivity, requestInfo, fragment);
	}

	/**
	 * A top-level single-view module, or a detail requested while no screen is built yet, is a screen of its own;
	 * any other detail goes to the detail column beside the list.
	 */
	private void addFragment(BaseActivity baseActivity, RequestInfo requestInfo, GenericDetailFragment fragment) {
		Modules module = requestInfo.getModule();
		Fragment navigationFragment = ActionBarBuilder.getInstance().getNavigationFragment(baseActivity);
		boolean detailOnly = navigationFragment == null
				|| (SLModuleType.singleview.toString().equalsIgnoreCase(module.getModuleType()) && module.getParent() == null);
		if (detailOnly) {
			if (navigationFragment == null) {
				baseActivity.setContentView(R.layout.dualpane);
			}
			ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, new EmptyNavigationFragment(), fragment);
		} else {
			ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
		}
	}

	/**
	 * The story's web page (detailWebUrl) in the web view of fragmentView.
	 */
	public static void executeWebPageBuilder(BaseActivity baseActivity, View fragmentView, Modules module, FeedStoryModel story,
			OnEndProgressCallBackListener endProgressCallBackListener) throws ABSystemException {
		BookmarkFeedDetailBuilder.getInstance().executeWebPageBuilder(baseActivity, fragmentView, module, story, endProgressCallBackListener);
	}

	/**
	 * The current story's page, rendered from the detail template, in the web view of fragmentView; a detailWebUrl
	 * with ".pdf" opens the PDF viewer instead.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void executeHtmlBuilder(BaseActivity baseActivity, View fragmentView, Modules module, boolean forceRefresh,
			OnEndProgressCallBackListener endProgressCallBackListener) throws ABSystemException {
		BookmarkFeedDetailBuilder.getInstance().executeHtmlBuilder(baseActivity, fragmentView, module, getDetailTemplate(module), forceRefresh, endProgressCallBackListener);
	}
}
