/*
 * Builds the detail screen for the bookmarked story held in the Session. build picks a template
 * for the story and, by its detail type, hands off to the image flipper or adds a web-page or HTML
 * detail fragment through ActionBarBuilder. executeWebPageBuilder and executeHtmlBuilder fill
 * those views, loading either a live URL, a PDF download or a page rendered by HtmlAsyncTask. The
 * Session's current story and position are the shared state read at each step.
 */
package com.evrorex.ui.builders;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.BookmarkDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.PdfHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.tasks.HtmlAsyncTask;
import com.evrorex.ui.tasks.PdfDownloadAsyncTask;
import com.evrorex.ui.views.ABWebViewClient;

import java.util.Map;

public class BookmarkFeedDetailBuilder {
	private static BookmarkFeedDetailBuilder instance = new BookmarkFeedDetailBuilder();

	protected BookmarkFeedDetailBuilder() {
	}

	public static BookmarkFeedDetailBuilder getInstance() {
		return instance;
	}

	public void build(BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {
		FeedStoryModel story = Session.getInstance().getCurrentStory();
		Map<String, Object> data = story.getData();

		// Concatenation turns a missing content type into the text null rather than throwing.
		String contentType = "" + data.get(BookmarkHelper.CONTENT_TYPE);
		SLTemplateModel templateModel = BookmarkHelper.getStoryTemplate(story);
		// Feed-search bookmarks, or stories with no resolvable template, fall back to the template
		// id stored in the data; for example, an id of "12" selects the config template keyed 12.
		if(templateModel == null || (contentType.equals(SLModuleType.feedsearch.toString()))){
			if(data.containsKey(BookmarkHelper.TEMPLATE_ID) && data.get(BookmarkHelper.TEMPLATE_ID) != null && ("" + data.get(BookmarkHelper.TEMPLATE_ID)).trim().length() > 0){
				// Non-numeric ids make parseInt throw NumberFormatException.
				Integer templateId = Integer.parseInt("" + data.get(BookmarkHelper.TEMPLATE_ID));
				templateModel = Session.getInstance().getConfig().getTemplates().get(templateId);
			}
		}
		// With no template or no options, nothing is built and the call returns quietly.
		if (templateModel != null && templateModel.getOptions() != null) {
			switch (templateModel.getOptions().getDetailType()) {
			// Only imageviewer and webpage have their own paths; every other detail type renders
			// as HTML.
			case imageviewer:
				imageViewerBuilder(baseActivity, requestInfo);
				break;
			case webpage:
				webPageBuilder(baseActivity, requestInfo);
				break;
			default:
				htmlBuilder(baseActivity, requestInfo);
				break;
			}
		}
	}

	private void imageViewerBuilder(BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {
		FeedInfo feedInfo = Session.getInstance().getFeedInfo();
		int startingStoryPos = Session.getInstance().getStoryPosition();
		ImageFlipperBuilder.getInstance().build(baseActivity, requestInfo, feedInfo, startingStoryPos);
	}

	private void webPageBuilder(BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {
		final FeedStoryModel story = Session.getInstance().getCurrentStory();
		final int storyPosition = Session.getInstance().getStoryPosition();

		// Story and position are captured now and kept on the fragment, so it shows this story
		// even if the Session's current story changes before populate runs.
		WebPageFragment fragment = new WebPageFragment();
		fragment.story = story;
		fragment.storyPosition = storyPosition;
		fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.webview);
		ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
	}

	/** The bookmarked web page; a public static class, as the fragment manager requires of the fragments it adds. */
	public static class WebPageFragment extends GenericDetailFragment {
		/**
		 * Set directly by the enclosing builder before the fragment is added, not through its
		 * arguments.
		 */
		private FeedStoryModel story;
		private int storyPosition;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			// Restores this fragment's story and position as the Session's current ones before the
			// page is loaded.
			Session.getInstance().setCurrentStory(storyPosition, story);
			// The progress indicator is ended only when the page finishes loading.
			BookmarkFeedDetailBuilder.getInstance().executeWebPageBuilder((BaseActivity) getActivity(), this.getModule(), story, new OnEndProgressCallBackListener() {
				public void onProgressEnd() {
					endProgress();
				}
			});
		}
	}

	public void executeWebPageBuilder(BaseActivity baseActivity, Modules module, FeedStoryModel story, final OnEndProgressCallBackListener endProgressCallBackListener)
			throws ABSystemException {
		executeWebPageBuilder(baseActivity, null, module, story, endProgressCallBackListener);
	}

	/**
	 * Shared with GenericFeedDetailBuilder: the views are looked up in fragmentView when it is given.
	 */
	public void executeWebPageBuilder(BaseActivity baseActivity, View fragmentView, Modules module, FeedStoryModel story, final OnEndProgressCallBackListener endProgressCallBackListener)
			throws ABSystemException {
		View v = fragmentView == null ? baseActivity.findViewById(R.id.background) : fragmentView.findViewById(R.id.background);
		if (v != null) {
			ModuleBuilder.drawBackground(v, baseActivity);
		}

		ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, module.getTabTitle());
		WebView webview = (WebView) (fragmentView == null ? baseActivity.findViewById(R.id.webview) : fragmentView.findViewById(R.id.webview));
		webview.setBackgroundColor(Color.TRANSPARENT);
		// The JavaScript bridge, named evrorex, is exposed only to pages that WebPageBuilder
		// treats as app pages.
		if (WebPageBuilder.isAppPage(baseActivity, story.getDetailWebUrl())) {
			webview.addJavascriptInterface(new JavaScriptInterface(baseActivity, webview), "evrorex");
		}

		// The subclass keeps the base client's page-finished work and then signals the listener,
		// if one was given.
		ABWebViewClient webViewClient = new ABWebViewClient(baseActivity, module, module.getTabTitle(), true) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (endProgressCallBackListener != null) {
					endProgressCallBackListener.onProgressEnd();
				}
			}
		};
		// Client and settings are applied before loadUrl so that they govern this load, including
		// the finish callback.
		webview.setWebViewClient(webViewClient);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// LOAD_NO_CACHE makes each load fetch from the network instead of the WebView cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.loadUrl(story.getDetailWebUrl());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void htmlBuilder(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
		final FeedStoryModel story = Session.getInstance().getCurrentStory();
		final int storyPosition = Session.getInstance().getStoryPosition();

		// Fragment creation is posted to the activity's handler, so it runs after the current
		// work; story and position were read before posting.
		baseActivity.getHandler().post(new Runnable() {
			public void run() {
				final BookmarkDetailFragment fragment = new BookmarkDetailFragment();
				Bundle b = new Bundle();
				// The module id goes into the fragment arguments, unlike the story, which is
				// passed through init.
				b.putInt("moduleId", requestInfo.getModule().getModuleId());
				fragment.setArguments(b);
				fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.webview, story, storyPosition);
				ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void executeHtmlBuilder(BaseActivity baseActivity, View fragmentView, Modules module, OnEndProgressCallBackListener endProgressCallBackListener)
			throws ABSystemException {
		// Uses the current story's own template and always forces a fresh render.
		executeHtmlBuilder(baseActivity, fragmentView, module, BookmarkHelper.getStoryTemplate(Session.getInstance().getCurrentStory()), true, endProgressCallBackListener);
	}

	/**
	 * Shared with GenericFeedDetailBuilder: the story is filled from templateModel, and forceRefresh renders the page
	 * again instead of reading it from the page cache.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void executeHtmlBuilder(BaseActivity baseActivity, View fragmentView, Modules module, SLTemplateModel templateModel, boolean forceRefresh,
			OnEndProgressCallBackListener endProgressCallBackListener) throws ABSystemException {
		View v = null;
		if (fragmentView == null) {
			v = baseActivity.findViewById(R.id.background);
		} else {
			v = fragmentView.findViewById(R.id.background);
		}
		if (v != null) {
			ModuleBuilder.drawBackground(v, baseActivity);
		}

		FeedStoryModel story = Session.getInstance().getCurrentStory();
		// Any URL containing .pdf anywhere, such as one ending in report.pdf or with .pdf before a
		// query, goes to the PDF download task when a viewer is supported; the chrome and the web
		// view are then left untouched.
		if (PdfHelper.getInstance().isViewerSupported()
				&& story.getDetailWebUrl() != null && (story.getDetailWebUrl().indexOf(".pdf") != -1)) {
			new PdfDownloadAsyncTask(baseActivity, story.getDetailWebUrl(), endProgressCallBackListener).execute();
		} else {
			// The story is filled from the template before the chrome reads its title.
			TemplateBuilder.getInstance().fillStory(story, templateModel);

			ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, story.getTitle());

			WebView view;
			if (fragmentView == null) {
				view = ((WebView) baseActivity.findViewById(R.id.webview));
			} else {
				view = ((WebView) fragmentView.findViewById(R.id.webview));
			}

			// Cache and old content are cleared so the previous story does not show while the new
			// page renders.
			WebViewHelper.clearCache(view);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.clearView();

			// Rendering happens in HtmlAsyncTask, which receives the Session's current story and
			// position and the forceRefresh flag.
			new HtmlAsyncTask(baseActivity, fragmentView, module, Session.getInstance().getCurrentStory(), Session.getInstance().getStoryPosition(), forceRefresh, endProgressCallBackListener).execute();
		}
	}
}
