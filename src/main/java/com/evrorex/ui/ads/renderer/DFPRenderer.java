package com.evrorex.ui.ads.renderer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.ads.handler.DfpHandler;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

/**
 * Shows a DFP ad through the Google Mobile Ads SDK (DfpHandler): a banner is added to the
 * placeholder, an interstitial opens its own screen once loaded. Zones other than the bottom
 * banner and the launch interstitial have no DFP ad, and the build fails. A failed load reaches the
 * delegate through the handler's listener; a request the SDK has neither loaded nor failed after
 * LOAD_TIMEOUT_MILLIS (no ad server or no Play services) counts as failed too, so the zone moves on.
 */
public class DFPRenderer extends AdRenderer {
	private static final String TAG = "DFPRenderer";
	private static final long LOAD_TIMEOUT_MILLIS = 15000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Object adObject;
	private boolean answered;
	private Runnable timeout;

	@Override
	public boolean build(final BaseActivity activity, final ViewGroup viewParent,
		final AdZone adZone, final AdUnit adUnit,
		final AdEventDelegate eventDelegate) {
		try {
			adObject = DfpHandler.getAdView(activity, viewParent, adZone, adUnit);
			if (adObject == null) {
				return false;
			}

			if (adObject instanceof PublisherAdView) {
				viewParent.addView((PublisherAdView) adObject);
			}
			answered = false;
			timeout = new Runnable() {
				@Override
				public void run() {
					final boolean interstitialShown = adObject instanceof PublisherInterstitialAd
						&& ((PublisherInterstitialAd) adObject).isLoaded();
					if (!answered && adObject != null && !interstitialShown) {
						answered = true;
						Log.e(TAG, "No answer to DFP unit " + adUnit.getProviderId() + " in "
							+ LOAD_TIMEOUT_MILLIS + " ms");
						if (eventDelegate != null) {
							eventDelegate.failure();
						}
					}
				}
			};
			handler.postDelayed(timeout, LOAD_TIMEOUT_MILLIS);
			DfpHandler.loadAd(activity, viewParent, adObject, new AdEventDelegate() {
				@Override
				public void success(final boolean showCloseButton) {
					if (adObject != null && !answered) {
						answered = true;
						if (eventDelegate != null) {
							eventDelegate.success(showCloseButton);
						}
					}
				}

				@Override
				public void failure() {
					if (adObject != null && !answered) {
						answered = true;
						if (eventDelegate != null) {
							eventDelegate.failure();
						}
					}
				}

				@Override
				public void click() {
					if (adObject != null && eventDelegate != null) {
						eventDelegate.click();
					}
				}

				@Override
				public void dismiss() {
					if (adObject != null && eventDelegate != null) {
						eventDelegate.dismiss();
					}
				}
			}, adZone);
			return true;
		} catch (Exception ex) {
			// Without Play services' meta-data or services the SDK throws here.
			Log.e(TAG, "DFP ad could not be built: " + ex.getMessage(), ex);
			destroy(activity);
			return false;
		}
	}

	@Override
	public void destroy(final BaseActivity activity) {
		if (timeout != null) {
			handler.removeCallbacks(timeout);
			timeout = null;
		}
		if (adObject instanceof PublisherAdView) {
			final PublisherAdView adView = (PublisherAdView) adObject;
			if (adView.getParent() instanceof ViewGroup) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			try {
				adView.destroy();
			} catch (Exception ex) {
				Log.e(TAG, "DFP ad view not released: " + ex.getMessage(), ex);
			}
		}
		adObject = null;
	}
}
