/*
 * Creates and loads Google Mobile Ads publisher ads, choosing the ad object by zone key:
 * launchInterstitial yields an interstitial, bottomBanner a banner view, and any other zone null.
 * getAdView returns the object typed as Object because the two kinds share no view type. loadAd
 * then attaches a listener and starts the request only when the zone key matches the object's
 * kind. The listener shows interstitials as soon as they load, and for banners fades the
 * placeholder in or out and reports to the AdEventDelegate.
 */
package com.evrorex.ui.ads.handler;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.handlers.ReflectionFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

/**
 * Provides DFP ads through the Google Mobile Ads SDK
 */
public class DfpHandler {
	@SuppressWarnings("unused")
	private final static Object SMART_BANNER = ReflectionFactory.field(
		"com.google.ads.AdSize", "SMART_BANNER");

	public static Object getAdView(final Activity activity,
		final ViewGroup placeholderView,
		final AdZone adZone, final AdUnit adUnit) {
		Object adNetworkView = null;
		final float scale = activity.getResources().getDisplayMetrics().density;
		int intrinsicWidth = ConvertHelper.stringToInt(adUnit.getWidth(), 0);
		int intrinsicHeight = ConvertHelper.stringToInt(adUnit.getHeight(), 0);

		// A "max" dimension takes the placeholder's current size in dp, for example 720 px at
		// density 2 gives 360. The placeholder must already be laid out, since a size of 0 makes
		// the banner fall back to SMART_BANNER.
		if ("max".equalsIgnoreCase(adUnit.getWidth())) {
			intrinsicWidth = (int) (placeholderView.getWidth() / scale);
		}
		if ("max".equalsIgnoreCase(adUnit.getHeight())) {
			intrinsicHeight = (int) (placeholderView.getHeight() / scale);
		}

		final String adUnitId = adUnit.getProviderId();

		if ("launchInterstitial".equalsIgnoreCase(adZone.getZoneKey())) {
			// Interstitials get no size or layout params; only the unit id is set.
			adNetworkView = new PublisherInterstitialAd(activity);
			((PublisherInterstitialAd) adNetworkView).setAdUnitId(adUnitId);
		} else if ("bottomBanner".equalsIgnoreCase(adZone.getZoneKey())) {
			AdSize adSize = AdSize.SMART_BANNER;
			// An explicit size needs a positive height and a width that is positive or exactly -1,
			// for example "-1" and "50" give AdSize(-1, 50); every other case stays SMART_BANNER.
			if ((intrinsicWidth > 0 || intrinsicWidth == -1) && intrinsicHeight > 0) {
				adSize = new AdSize(intrinsicWidth, intrinsicHeight);
			} else if ("smartbanner".equalsIgnoreCase(adUnit.getType())) {
				adSize = AdSize.SMART_BANNER;
			}

			if (adSize != null) {
				// Banners wrap their content whatever AdSize was chosen.
				adNetworkView = new PublisherAdView(activity);
				((PublisherAdView) adNetworkView).setAdUnitId(adUnitId);
				((PublisherAdView) adNetworkView).setAdSizes(adSize);
				((PublisherAdView) adNetworkView).setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		return adNetworkView;
	}

	/**
	 * adZone must be the zone passed to getAdView, because its key decides which branch loads the
	 * object.
	 */
	public static void loadAd(final BaseActivity ba, final View placeholderView,
		final Object adObject, final AdEventDelegate eventDelegate, AdZone adZone) {
		if ((adObject instanceof PublisherAdView) || (adObject instanceof PublisherInterstitialAd)) {
			AdListener dfpAdListener = new AdListener() {
				@Override
				public void onAdClosed() {
					if (eventDelegate != null) {
						eventDelegate.dismiss();
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// A failed load hides the placeholder with GONE, so it takes no layout space.
					if (ABAnimations.FADE_OUT != null) {
						placeholderView.startAnimation(ABAnimations.FADE_OUT);
					}
					placeholderView.setVisibility(View.GONE);

					if (eventDelegate != null) {
						eventDelegate.failure();
					}
				}

				@Override
				public void onAdLeftApplication() {
					if (eventDelegate != null) {
						eventDelegate.click();
					}
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}

				@Override
				public void onAdLoaded() {
					// Interstitials are shown at once on load and report no success to the
					// delegate; banners fade in and report success(true).
					if (adObject instanceof PublisherInterstitialAd) {
						((PublisherInterstitialAd) adObject).show();
					} else {
						if (ABAnimations.FADE_IN != null) {
							placeholderView.startAnimation(ABAnimations.FADE_IN);
						}
						placeholderView.setVisibility(View.VISIBLE);

						if (eventDelegate != null) {
							eventDelegate.success(true);
						}
					}
				}
			};

			// Loading happens only when both the zone key and the object type match; otherwise the
			// object is never loaded.
			if ("bottomBanner".equalsIgnoreCase(adZone.getZoneKey())) {
				if (adObject instanceof PublisherAdView) {
					((PublisherAdView) adObject).setAdListener(dfpAdListener);

					// Create an ad request.
					PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

					// Start loading the ad.
					((PublisherAdView) adObject).loadAd(adRequest);
				}
			}

			if ("launchInterstitial".equalsIgnoreCase(adZone.getZoneKey())) {
				if (adObject instanceof PublisherInterstitialAd) {
					((PublisherInterstitialAd) adObject).setAdListener(dfpAdListener);

					// Create an ad request.
					PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

					// Start loading the ad.
					((PublisherInterstitialAd) adObject).loadAd(adRequest);
				}
			}
		}
	}
}
