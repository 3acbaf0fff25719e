package com.evrorex.ui.ads.renderer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.handlers.ActionHandler;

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
		if (ConvertHelper.isEmpty(pageUrl)) {
			return false;
		}

		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayoutParams(layoutParams(activity, viewParent, adUnit));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (eventDelegate != null) {
					eventDelegate.click();
				}
				openAction(activity, url);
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
				if (webView == null) {
					return;
				}
				if (html == null) {
					if (eventDelegate != null) {
						eventDelegate.failure();
					}
					return;
				}
				webView.loadDataWithBaseURL(pageUrl, html, "text/html", "utf-8", pageUrl);
				viewParent.addView(webView);
				reveal(viewParent, adZone);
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
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Configured sizes are dp, "max" fills the container; without them the page takes the
	 * container's width and its own height.
	 */
	private static ViewGroup.LayoutParams layoutParams(final BaseActivity activity, final ViewGroup viewParent,
		final AdUnit adUnit) {
		final int width = size(activity, adUnit.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		final int height = size(activity, adUnit.getHeight(), ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centred in the frame layouts of the banner placeholder and the interstitial container
		if (viewParent instanceof FrameLayout) {
			return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
		}
		return new ViewGroup.LayoutParams(width, height);
	}

	private static int size(final BaseActivity activity, final String value, final int defaultSize) {
		if ("max".equalsIgnoreCase(value)) {
			return ViewGroup.LayoutParams.MATCH_PARENT;
		}
		final int dp = ConvertHelper.stringToInt(value, 0);
		return dp > 0 ? ConvertHelper.pixelsFromDip(dp, activity) : defaultSize;
	}

	/**
	 * A banner's placeholder shows at once (an earlier failed unit may have hidden it); an
	 * interstitial's container is left for AdHelper to reveal.
	 */
	private static void reveal(final ViewGroup viewParent, final AdZone adZone) {
		if (!"interstitial".equalsIgnoreCase(adZone.getCreativeType())) {
			if (ABAnimations.FADE_IN != null) {
				viewParent.startAnimation(ABAnimations.FADE_IN);
			}
			viewParent.setVisibility(View.VISIBLE);
		}
	}

	private static void openAction(final BaseActivity activity, final String url) {
		if (ConvertHelper.isEmpty(url)) {
			return;
		}
		final String scheme = Uri.parse(url).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "No browser for " + url, ex);
			}
		} else {
			ActionHandler.getInstance().handleAction(activity, null, url);
		}
	}
}
