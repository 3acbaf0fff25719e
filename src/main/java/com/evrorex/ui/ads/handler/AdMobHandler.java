/*
 * Builds and loads banners from the legacy AdMob SDK, naming every SDK class, method and field
 * only as strings through reflection. getAdView picks an AdSize from the ad unit and creates the
 * AdView. loadAd must then be called with that view. It attaches a proxy listener that forwards
 * SDK callbacks to an AdEventDelegate and starts the ad request.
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
import com.evrorex.ui.handlers.ReflectionMethodHandler;

import java.lang.reflect.Method;

public class AdMobHandler {
	/**
	 * Default size used when the unit gives no usable explicit dimensions, read once when the
	 * class loads.
	 */
	private final static Object SMART_BANNER = ReflectionFactory.field(
		"com.google.ads.AdSize", "SMART_BANNER");

	public static View getAdView(final Activity activity,
		final View placeholderView,
		final AdZone adZone, final AdUnit adUnit) {
		final float scale = activity.getResources().getDisplayMetrics().density;
		int intrinsicWidth = ConvertHelper.stringToInt(adUnit.getWidth(), 0);
		int intrinsicHeight = ConvertHelper.stringToInt(adUnit.getHeight(), 0);

		final String adUnitId = adUnit.getProviderId();

		Object adSize = SMART_BANNER;
		// Both dimensions must be positive to get an explicit size.
		if (intrinsicWidth > 0 && intrinsicHeight > 0) {
			adSize = ReflectionFactory.create("com.google.ads.AdSize",
				intrinsicWidth, intrinsicHeight);
		} else if ("smartbanner".equalsIgnoreCase(adUnit.getType()) && intrinsicHeight > 0
			&& "max".equalsIgnoreCase(adUnit.getWidth())) {
			// Reached for a smart banner whose width is "max" and whose height is positive, for
			// example height "50" gives AdSize(-1, 50); any other unit keeps SMART_BANNER.
			adSize = ReflectionFactory.create("com.google.ads.AdSize", -1,
				intrinsicHeight);
		}

		View adView = null;
		// If no size or no view could be made, null is returned to the caller.
		if (adSize != null) {
			adView = (View) ReflectionFactory.create("com.google.ads.AdView",
				activity, adSize, adUnitId);

			if (adView != null) {
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Explicit sizes are in dp and are scaled by screen density, for example
					// 320x50 at density 2 becomes 640x100 px; every other size wraps its content.
					adView.setLayoutParams(new ViewGroup.LayoutParams(
						Math.round(intrinsicWidth * scale), Math
							.round(intrinsicHeight * scale)));
				} else {
					adView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
		}

		return adView;
	}

	public static void loadAd(final BaseActivity ba, final View placeholderView,
		final View rawAdView, final AdEventDelegate eventDelegate) {
		// The proxy matches callback names case-insensitively and returns null for every method,
		// including ones not listed here.
		final Object adListener = ReflectionFactory.implementInterface(
			"com.google.ads.AdListener", new ReflectionMethodHandler() {
				@Override
				public Object handle(final Object proxy, final Method method, final Object[] args)
					throws Throwable {
					final String methodName = method.getName();

					if ("onFailedToReceiveAd".equalsIgnoreCase(methodName)) {
						if (eventDelegate != null) {
							eventDelegate.failure();
						}
					} else if ("onReceiveAd".equalsIgnoreCase(methodName)) {
						if (ABAnimations.FADE_IN != null) {
							placeholderView.startAnimation(ABAnimations.FADE_IN);
						}
						// The placeholder becomes visible only once an ad arrives, and
						// success(true) passes the close button flag to the delegate.
						placeholderView.setVisibility(View.VISIBLE);

						if (eventDelegate != null) {
							eventDelegate.success(true);
						}
					} else if ("onDismissScreen".equalsIgnoreCase(methodName)) {
						if (eventDelegate != null) {
							eventDelegate.dismiss();
						}
					} else if ("onLeaveApplication".equalsIgnoreCase(methodName)) {
						if (eventDelegate != null) {
							eventDelegate.click();
						}
					}

					return null;
				}
			});
		// The listener is attached before loadAd, so callbacks from this request reach it.
		ReflectionFactory.call(rawAdView, "setAdListener", adListener);

		// Create ad request
		final Object adRequest = ReflectionFactory
			.create("com.google.ads.AdRequest");

		ReflectionFactory.call(rawAdView, "loadAd", adRequest);
	}
}
