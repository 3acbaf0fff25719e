package com.evrorex.ui.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.WebPageBuilder;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.views.ABWebViewClient;

import java.io.File;
import java.util.Map;

/**
 * Renders a story's detail page: the template's detailHtml filled with the story data, its evrorex:// links turned
 * into app actions. The page is kept in the external directory under WebViewHelper.getWebCacheKey and read back from
 * there unless forceRefresh is set. It is then shown in R.id.webview (of fragmentView when given), with relative
 * references resolved against the external directory; without detail HTML the story's detailWebUrl is shown instead.
 * onProgressEnd is called when the page has finished loading.
 */
public class HtmlAsyncTask extends AsyncTask<Void, Void, String> {
	private BaseActivity baseActivity;
	private View fragmentView;
	private Modules module;
	private FeedStoryModel story;
	private int storyPosition;
	private boolean forceRefresh;
	private OnEndProgressCallBackListener endProgressCallBackListener;

	public HtmlAsyncTask(BaseActivity baseActivity, View fragmentView, Modules module, FeedStoryModel story, int storyPosition, boolean forceRefresh,
			OnEndProgressCallBackListener endProgressCallBackListener) {
		this.baseActivity = baseActivity;
		this.fragmentView = fragmentView;
		this.module = module;
		this.story = story;
		this.storyPosition = storyPosition;
		this.forceRefresh = forceRefresh;
		this.endProgressCallBackListener = endProgressCallBackListener;
	}

	/**
	 * The story's own template in a bookmarks module; elsewhere the module's detail template, or its list template
	 * when it has none.
	 */
	private SLTemplateModel getTemplate() {
		if (SLModuleType.bookmarks.toString().equalsIgnoreCase(module.getModuleType())) {
			return BookmarkHelper.getStoryTemplate(story);
		}
		int templateId = module.getDetailTemplateId() > 0 ? module.getDetailTemplateId() : module.getTemplateId();
		return Session.getInstance().getConfig().getTemplates().get(templateId);
	}

	@Override
	protected String doInBackground(Void... params) {
		if (story == null) {
			return null;
		}
		try {
			File cacheFile = new File(IOHelper.getExternalDirectory(), WebViewHelper.getWebCacheKey(module, story, storyPosition));
			if (!forceRefresh && cacheFile.exists()) {
				String cached = IOHelper.readStringFromFile(cacheFile);
				if (!ConvertHelper.isEmpty(cached)) {
					return cached;
				}
			}

			SLTemplateModel template = getTemplate();
			if (template == null || template.getOptions() == null) {
				return null;
			}
			SLFeedModel feed = story.getFeedId() == null ? null : Session.getInstance().getConfig().getFeeds().get(story.getFeedId());
			Map<String, Object> data = new CompactMap<String, Object>();
			if (story.getData() != null) {
				data.putAll(story.getData());
			}
			String html = TemplateParser.getInstance().parse(feed, template, template.getOptions().getDetailHtml(), data);
			html = ActionHandler.updateHTMLEvents(html);

			cacheFile.getParentFile().mkdirs();
			IOHelper.writeStorage(cacheFile.getAbsolutePath(), html);
			return html;
		} catch (Exception ex) {
			Log.e("HtmlAsyncTask", "Cannot render the story page.", ex);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String html) {
		if (baseActivity == null || baseActivity.isFinishing()) {
			return;
		}
		WebView webview = (WebView) (fragmentView != null ? fragmentView.findViewById(R.id.webview) : baseActivity.findViewById(R.id.webview));
		if (webview == null) {
			endProgress();
			return;
		}

		String title = story == null ? module.getTabTitle() : story.getTitle();
		webview.addJavascriptInterface(new JavaScriptInterface(baseActivity, webview), "evrorex");
		webview.setWebViewClient(new ABWebViewClient(baseActivity, module, title, true) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				endProgress();
			}
		});
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		if (ConvertHelper.isEmpty(html) && story != null && !ConvertHelper.isEmpty(story.getDetailWebUrl())) {
			// a template without detail HTML shows the story's web page; the native bridge stays with the app's own pages
			if (!WebPageBuilder.isAppPage(baseActivity, story.getDetailWebUrl())) {
				webview.removeJavascriptInterface("evrorex");
			}
			webview.loadUrl(story.getDetailWebUrl());
			return;
		}
		if (html == null) {
			html = "";
		}
		WebViewHelper.prepareForPhysicalSave(webview, html);
		webview.loadDataWithBaseURL("file://" + IOHelper.getExternalDirectory(), html, "text/html", "UTF-8", null);
	}

	private void endProgress() {
		if (endProgressCallBackListener != null) {
			endProgressCallBackListener.onProgressEnd();
		}
	}
}
