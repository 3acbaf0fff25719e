/*
 * Sets up web-page detail screens and loads their content. One build overload uses a RequestInfo
 * and creates GenericDetailWebPageFragment, adding the dual-pane layout or an empty navigation
 * pane when needed. The other build overload takes a URL and title and creates
 * GenericWebPageDetailFragment. The two executeWebPageBuilder overloads configure the activity's
 * webview and choose what to load: module HTML, a PDF handled by PdfDownloadAsyncTask or the
 * Google Docs viewer, or a path resolved by loadWebView. Each onPageFinished reports the end of
 * progress through the listener, mostly after a one-second delay.
 */
package com.evrorex.ui.builders;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailWebPageFragment;
import com.evrorex.ui.fragments.GenericWebPageDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.PdfHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.tasks.PdfDownloadAsyncTask;
import com.evrorex.ui.views.ABWebView;
import com.evrorex.ui.views.ABWebViewClient;

import java.io.File;

public class WebPageBuilder {

	private static WebPageBuilder instance = new WebPageBuilder();
	private static final String DOC_PATH = "docPath://";
	public static final String CACHE = "cache://";
	public static final String SUPPORT = "support://";

	protected WebPageBuilder() {
	}

	public static WebPageBuilder getInstance() {
		return instance;
	}

	/**
	 * The dual-pane layout is set synchronously, and only when no navigation fragment exists yet.
	 * The fragment itself is created later on the handler.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {

		final Modules module = requestInfo.getModule();

		// no navigation fragment yet, so set up the dual pane layout
		if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
			baseActivity.setContentView(R.layout.dualpane); 
		}

		//create detail fragment
		baseActivity.getHandler().post(new Runnable() {

			public void run() {
				GenericDetailWebPageFragment fragment = new GenericDetailWebPageFragment();
				fragment.init(module, requestInfo.getNavLocation(), R.layout.webview);

				// A top-level module (no parent) is added with an EmptyNavigationFragment beside
				// it. A child module goes in as a detail pane with the request info.
				if (module.getParent() == null) {
					ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, new EmptyNavigationFragment(), fragment);
				} else {
					ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
				}
			}
		});
	}

	/**
	 * Expects an ABWebView with id webview in the activity, and a non-null feed URL, because the
	 * URL is searched before the local-HTML check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void executeWebPageBuilder(final BaseActivity baseActivity, final Modules module, final OnEndProgressCallBackListener endProgressCallBackListener) throws ABSystemException {

		//setup action bar
		ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, module.getTabTitle());

		//handle background image and tint
		View v = baseActivity.findViewById(R.id.background);
		if (v != null) {
			ModuleBuilder.drawBackground(v, baseActivity);
		}

		// The webview is hidden here. Within this method, only the docs/pdf client below makes it
		// visible again.
		ABWebView webview = (ABWebView) baseActivity.findViewById(R.id.webview);

		//hide the webview
		webview.setVisibility(View.INVISIBLE);
		webview.setWebChromeClient(new WebChromeClient(){
			 public void onProgressChanged(WebView view, int progress){
			 }
		});
		// the native bridge is for the app's own pages: the local HTML below, and those loadWebView adds it to
		if (!ConvertHelper.isEmpty(module.getLocalHtml())) {
			webview.addJavascriptInterface(new JavaScriptInterface(baseActivity, webview), "evrorex");
		}

		if (module.getFeedUrl().indexOf("docs.google.com") != -1 || module.getFeedUrl().indexOf(".pdf") != -1) {
			// enable zoom controls
			webview.getSettings().setBuiltInZoomControls(true);
			webview.setWebViewClient(new WebViewClient() {
	
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// the viewer page (no native PDF viewer) shows in the web view hidden above
					view.setVisibility(View.VISIBLE);
					// Here progress ends as soon as the page finishes, with no delay.
					if (endProgressCallBackListener != null) {
						endProgressCallBackListener.onProgressEnd();
					}
				}
			});
		} else {
			// use the app's web view client
			webview.setWebViewClient(new ABWebViewClient(baseActivity, module, module.getTabTitle(), true) {
	
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (endProgressCallBackListener != null) {
						//wait a second before ending the progress
						baseActivity.getHandler().postDelayed(new Runnable() {
	
							public void run() {
								endProgressCallBackListener.onProgressEnd();
							}
						}, 1000);
					}
				}
			});
		}
		// Settings are applied after the client is chosen. LOAD_NO_CACHE together with clearCache
		// makes each load fetch fresh content.
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setDatabaseEnabled(false);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebViewHelper.clearCache(webview);
		webview.setFadingEdgeLength(0);

		if (!ConvertHelper.isEmpty(module.getLocalHtml())) {

			// The base URL is the external directory, so relative links in the module HTML resolve
			// to files there. Events are rewritten first, then template variables are filled in,
			// and the final HTML is what gets saved and loaded.
			String path="file://" + IOHelper.getExternalDirectory();
			String html=ActionHandler.updateHTMLEvents(module.getLocalHtml());
			html=TemplateParser.getInstance().parse(html, module.getTemplateVariables());

			WebViewHelper.prepareForPhysicalSave(webview, html);

			webview.loadDataWithBaseURL(path, html, "text/html", "UTF-8", null);
		}
		else if (module.getFeedUrl().toLowerCase().endsWith(".pdf") && module.getFeedUrl().indexOf("http") == 0) {
			if(PdfHelper.getInstance().isViewerSupported()){
				// With a native viewer, the download task gets the listener, and nothing is loaded
				// into the hidden webview.
				new PdfDownloadAsyncTask(baseActivity, module.getFeedUrl(), endProgressCallBackListener).execute();
			} else {
				// Without a native viewer, the URL-encoded address is embedded in the Google Docs
				// viewer. The docs/pdf client above shows the view when that page finishes.
				webview.loadUrl("https://docs.google.com/gview?embedded=true&url=" + ABUrlEncoder.encode(module.getFeedUrl()));
			}
		}
		else {
			// This method is static, so it reaches loadWebView through the shared instance.
			getInstance().loadWebView(baseActivity, module, webview, module.getFeedUrl(), endProgressCallBackListener);
		}
	}

	/**
	 * Always installs its own ABWebViewClient and repeats the settings, replacing whatever client
	 * the caller set. The "evrorex" bridge is added only for paths that isAppPage accepts.
	 */
	public void loadWebView(final BaseActivity baseActivity, Modules module, WebView webview, String path, final OnEndProgressCallBackListener endProgressCallBackListener) {
		if (isAppPage(baseActivity, path)) {
			webview.addJavascriptInterface(new JavaScriptInterface(baseActivity, webview), "evrorex");
		}

		webview.setWebViewClient(new ABWebViewClient(baseActivity, module, module.getTabTitle(), true) {

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (endProgressCallBackListener != null) {
					//wait a second before ending the progress
					baseActivity.getHandler().postDelayed(new Runnable() {

						public void run() {
							endProgressCallBackListener.onProgressEnd();
						}
					}, 1000);
				}
			}
		});
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setDatabaseEnabled(false);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebViewHelper.clearCache(webview);
		webview.setFadingEdgeLength(0);

		if (path != null && path.startsWith(DOC_PATH)) {

			String dir=IOHelper.getExternalDirectory();
			String localPath=path.substring(DOC_PATH.length());
			File file=new File(dir,localPath);
			String html=IOHelper.readStringFromFile(file);
			html=ActionHandler.updateHTMLEvents(html);

			webview.loadDataWithBaseURL("file://" + dir, html, "text/html", "UTF-8", null);

		} else if (path != null && path.startsWith(CACHE)) {

			String dir=IOHelper.getExternalDirectory();
			String localPath=path.substring(CACHE.length());
			if (localPath != null && localPath.contains("?")) {
				localPath=localPath.substring(0, localPath.indexOf("?"));
			}
			File file=new File(dir,localPath);
			String html=IOHelper.readStringFromFile(file);
			html=ActionHandler.updateHTMLEvents(html);

			WebViewHelper.prepareForPhysicalSave(webview, html);
			

			// Unlike the docPath branch, cached HTML also goes through prepareForPhysicalSave
			// before it is loaded.
			webview.loadDataWithBaseURL("file://" + dir, html, "text/html", "UTF-8", null);
		}
		else {
			// Any other path is loaded as-is.
			webview.loadUrl(path);
		}
		
	}

	/**
	 * True for the pages the app makes itself (docPath://, cache://) or serves from its own server; only these
	 * get the "evrorex" native bridge.
	 */
	public static boolean isAppPage(Context context, String url) {
		// A server page matches only when the URL starts with exactly the global_api_base string
		// resource.
		return url != null && (url.startsWith(DOC_PATH) || url.startsWith(CACHE) || url.startsWith(context.getString(R.string.global_api_base)));
	}

	/**
	 * Unlike the RequestInfo overload, this changes no layout and adds no navigation pane. Title
	 * and URL are set on the fragment before init, and the fragment is added as detail without
	 * request info.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void build(final BaseActivity baseActivity, final Modules module, final SLModuleType slModuleType, final SLNavigationLocation navLocation,
		final String url, final String storyTitle) {

		//create detail fragment
		baseActivity.getHandler().post(new Runnable() {

			public void run() {
				GenericWebPageDetailFragment fragment = new GenericWebPageDetailFragment();
				fragment.setStoryTitle(storyTitle);
				fragment.setUrl(url);
				fragment.init(module, navLocation, R.layout.webview);

				ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment);
			}
		});
	}

	/**
	 * Also expects a webview and a non-null url. The chrome title is empty, no JavaScript bridge
	 * is added, visibility is not changed, and every onPageFinished path waits one second before
	 * ending progress.
	 */
	public static void executeWebPageBuilder(final BaseActivity baseActivity, final Modules module, final String url, final String storyTitle, final OnEndProgressCallBackListener endProgressCallBackListener) {

		//setup action bar
		ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, "");

		//enable webview and turn on JavaScript
		final WebView webview = (WebView) baseActivity.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true); // enable javascript
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//use a desktop user agent
		webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/20 Safari/537.31");
		WebViewHelper.clearCache(webview);

		webview.setWebChromeClient(new WebChromeClient(){
			 public void onProgressChanged(WebView view, int progress){
			 }
		});

		// This is the same anywhere-substring test as the module overload. It chooses only the
		// client, with zoom for docs and PDF URLs.
		if (url.indexOf("docs.google.com") != -1 || url.indexOf(".pdf") != -1) {
			// enable zoom controls
			webview.getSettings().setBuiltInZoomControls(true);
			webview.setWebViewClient(new WebViewClient() {

				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (endProgressCallBackListener != null) {
						//wait a second before ending the progress
						baseActivity.getHandler().postDelayed(new Runnable() {

							public void run() {
								endProgressCallBackListener.onProgressEnd();
							}
						}, 1000);
					}
				}
			});
		} else {
			// use the app's web view client
			webview.setWebViewClient(new ABWebViewClient(baseActivity, module, storyTitle, false) {

				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (endProgressCallBackListener != null) {
						baseActivity.getHandler().postDelayed(new Runnable() {

							public void run() {
								endProgressCallBackListener.onProgressEnd();
							}
						}, 1000);
					}
				}
			});
		}
		if (url.indexOf(".pdf") != -1 && url.indexOf("http") == 0) {
			if(PdfHelper.getInstance().isViewerSupported()){
				new PdfDownloadAsyncTask(baseActivity, url, endProgressCallBackListener).execute();
			} else {
				webview.loadUrl("http://docs.google.com/gview?embedded=true&url=" + ABUrlEncoder.encode(url));		
			}
		}
		else {
			webview.loadUrl(url);
		}
	}
}
