package com.evrorex.ui.ads.renderer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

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
 * Shows an image ad: the picture at the unit's providerId, downloaded in the background. A tap
 * reports a click and opens the unit's actionUrl (http(s) in the browser, any other action through
 * ActionHandler). A download that fails, answers an error status or is no image reports a failure,
 * so the zone moves on to its next unit. Its sizing, reveal and action rules serve WebPageRenderer too.
 */
public class ImageRenderer extends AdRenderer {
	private static final String TAG = "ImageRenderer";

	private ImageView imageView;
	private AsyncTask<Void, Void, Bitmap> loadTask;

	@Override
	public boolean build(final BaseActivity activity, final ViewGroup viewParent,
		final AdZone adZone, final AdUnit adUnit,
		final AdEventDelegate eventDelegate) {
		final String imageUrl = adUnit.getProviderId();
		if (ConvertHelper.isEmpty(imageUrl)) {
			return false;
		}

		imageView = new ImageView(activity);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(layoutParams(activity, viewParent, adUnit));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eventDelegate != null) {
					eventDelegate.click();
				}
				openAction(activity, adUnit.getActionUrl());
			}
		});

		loadTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return download(imageUrl);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (imageView == null) {
					return;
				}
				if (bitmap == null) {
					if (eventDelegate != null) {
						eventDelegate.failure();
					}
					return;
				}
				imageView.setImageBitmap(bitmap);
				viewParent.addView(imageView);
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
		if (imageView != null) {
			if (imageView.getParent() instanceof ViewGroup) {
				((ViewGroup) imageView.getParent()).removeView(imageView);
			}
			imageView = null;
		}
	}

	private static Bitmap download(final String imageUrl) {
		Response response = null;
		try {
			response = HttpClientHelper.getInstance().getDataResponse(imageUrl, null);
			if (response == null || !response.isSuccessful() || response.body() == null) {
				Log.e(TAG, "Ad image not available: " + imageUrl
					+ (response == null ? "" : " (" + response.code() + ")"));
				return null;
			}
			final byte[] bytes = response.body().bytes();
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception ex) {
			Log.e(TAG, "Ad image not loaded: " + imageUrl, ex);
			return null;
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Configured sizes are dp, "max" fills the container; without them the ad takes the
	 * container's width and its own height.
	 */
	static ViewGroup.LayoutParams layoutParams(final BaseActivity activity, final ViewGroup viewParent,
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
	static void reveal(final ViewGroup viewParent, final AdZone adZone) {
		if (!"interstitial".equalsIgnoreCase(adZone.getCreativeType())) {
			if (ABAnimations.FADE_IN != null) {
				viewParent.startAnimation(ABAnimations.FADE_IN);
			}
			viewParent.setVisibility(View.VISIBLE);
		}
	}

	static void openAction(final BaseActivity activity, final String actionUrl) {
		if (ConvertHelper.isEmpty(actionUrl)) {
			return;
		}
		final String scheme = Uri.parse(actionUrl).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "No browser for " + actionUrl, ex);
			}
		} else {
			ActionHandler.getInstance().handleAction(activity, null, actionUrl);
		}
	}
}
