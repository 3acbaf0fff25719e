/*
 * Builds the WebView and starts a background fetch of the page; the fetch's result on the UI
 * thread either reports a failure or loads the HTML, adds the view, reveals the placeholder and
 * reports success. So build returns true before the outcome is known, and the delegate learns it
 * later. Sizing, reveal and link handling come from ImageRenderer's shared helpers. Calling
 * destroy cancels the fetch and clears webView, which is how a late result learns to stay silent.
 */
package com.evrorex.ui.ads.renderer;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;

import okhttp3.Response;

/**
 * Shows a web page ad: the page at the unit's providerId is fetched in the background and shown in
 * a WebView, so an unreachable or failing ad server reports a failure and the zone moves on. A
 * link followed inside the page reports a click and opens outside the ad (http(s) in the browser,
 * any other action through ActionHandler).
 */
public class WebPageRenderer extends AdRenderer {
	private static final String TAG = "WebPageRenderer";

	private WebView webView;
	private AsyncTask<Void, Void, String> loadTask;

	@Override
	public boolean build(final BaseActivity activity, final ViewGroup viewParent,
		final AdZone adZone, final AdUnit adUnit,
		final AdEventDelegate eventDelegate) {
		final String pageUrl = adUnit.getProviderId();
		// With no providerId the build fails at once, before any view or task exists, and the
		// delegate hears nothing.
		if (ConvertHelper.isEmpty(pageUrl)) {
			return false;
		}

		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayoutParams(ImageRenderer.layoutParams(activity, viewParent, adUnit));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (eventDelegate != null) {
					eventDelegate.click();
				}
				ImageRenderer.openAction(activity, url);
				// Returning true keeps the WebView from following the link itself, so the ad page
				// stays in place while the target opens elsewhere.
				return true;
			}
		});

		loadTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return download(pageUrl);
			}

			@Override
			protected void onPostExecute(String html) {
				// A fetch finishing after destroy finds webView null and is dropped without
				// reporting success or failure.
				if (webView == null) {
					return;
				}
				if (html == null) {
					if (eventDelegate != null) {
						eventDelegate.failure();
					}
					return;
				}
				// Using pageUrl as the base lets relative links and resources in the fetched HTML
				// resolve against the ad's own address.
				webView.loadDataWithBaseURL(pageUrl, html, "text/html", "utf-8", pageUrl);
				// The view is attached only once there is content, so a failed fetch leaves the
				// placeholder empty.
				viewParent.addView(webView);
				ImageRenderer.reveal(viewParent, adZone);
				if (eventDelegate != null) {
					eventDelegate.success(true);
				}
			}
		};
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return true;
	}

	@Override
	public void destroy(final BaseActivity activity) {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (webView != null) {
			if (webView.getParent() instanceof ViewGroup) {
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			webView.destroy();
			webView = null;
		}
	}

	private static String download(final String pageUrl) {
		Response response = null;
		try {
			response = HttpClientHelper.getInstance().getDataResponse(pageUrl, null);
			// A missing response, a non-2xx status and an empty body all yield null, which the
			// result step turns into a failure.
			if (response == null || !response.isSuccessful() || response.body() == null) {
				Log.e(TAG, "Ad page not available: " + pageUrl
					+ (response == null ? "" : " (" + response.code() + ")"));
				return null;
			}
			return response.body().string();
		} catch (Exception ex) {
			Log.e(TAG, "Ad page not loaded: " + pageUrl, ex);
			return null;
		} finally {
			// Closing in finally frees the connection on every path, whether the body was read or
			// not.
			if (response != null) {
				response.close();
			}
		}
	}
}
