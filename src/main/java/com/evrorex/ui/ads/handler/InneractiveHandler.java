/*
 * Builds Inneractive ads through reflection: the SDK's enum constants are looked up by class and
 * name when the class loads, and the ad view is created from them. getAdView maps the zone's
 * creative type to an ad type and passes size, test and keyword options. loadAd then attaches a
 * proxy listener that forwards SDK callbacks to an AdEventDelegate. loadAd makes no load call of
 * its own; it only sets the listener on the view.
 */
package com.evrorex.ui.ads.handler;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.BuildConfig;
import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.handlers.ReflectionFactory;
import com.evrorex.ui.handlers.ReflectionMethodHandler;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class InneractiveHandler {
	/**
	 * Each constant is resolved by enum class and value name; the code below checks each one for
	 * null before using it.
	 */
	private final static Object BANNER = ReflectionFactory.enumVal(
		"com.inneractive.api.ads.InneractiveAd$IaAdType", "Banner");
	private final static Object INTERSTITIAL = ReflectionFactory.enumVal(
		"com.inneractive.api.ads.InneractiveAd$IaAdType", "Interstitial");
	private final static Object RECTANGLE = ReflectionFactory.enumVal(
		"com.inneractive.api.ads.InneractiveAd$IaAdType", "Rectangle");
	private final static Object KEY_OPTIONAL_AD_HEIGHT = ReflectionFactory.enumVal(
		"com.inneractive.api.ads.InneractiveAd$IaOptionalParams", "Key_OptionalAdHeight");
	private final static Object KEY_OPTIONAL_AD_WIDTH = ReflectionFactory.enumVal(
		"com.inneractive.api.ads.InneractiveAd$IaOptionalParams", "Key_OptionalAdWidth");
	private final static Object KEY_TESTMODE = ReflectionFactory.enumVal(
		"com.inneractive.api.ads.InneractiveAd$IaOptionalParams", "Key_TestMode");
	private final static Object KEY_KEYWORDS = ReflectionFactory.enumVal(
		"com.inneractive.api.ads.InneractiveAd$IaOptionalParams", "Key_Keywords");

	public static View getAdView(final Activity activity,
		final AdZone adZone, final AdUnit adUnit) {
		// Creative type interstitial maps to Interstitial and box to Rectangle. Banner, any other
		// value and null all give Banner, because equalsIgnoreCase is called on the literal and so
		// accepts null.
		Object adType = BANNER;
		if ("interstitial".equalsIgnoreCase(adZone.getCreativeType())) {
			adType = INTERSTITIAL;
		} else if ("box".equalsIgnoreCase(adZone.getCreativeType())) {
			adType = RECTANGLE;
		} else if ("banner".equalsIgnoreCase(adZone.getCreativeType())) {
			adType = BANNER;
		}

		int adWidth = ConvertHelper.stringToInt(adUnit.getWidth(), 0);
		// Height defaults to WRAP_CONTENT, which is negative. A height that does not parse
		// therefore fails the positive check below, and no optional params are sent.
		int adHeight = ConvertHelper.stringToInt(adUnit.getHeight(), ViewGroup.LayoutParams.WRAP_CONTENT);
		Hashtable<Object, String> optionalParams = new Hashtable<Object, String>();
		// All optional params are sent only when both sizes are positive, test mode and keywords
		// only in a debug build. Sizes go as decimal strings, for example 320 becomes "320".
		if ((adWidth > 0) && (adHeight > 0)) {
			if (KEY_OPTIONAL_AD_HEIGHT != null) {
				optionalParams.put(KEY_OPTIONAL_AD_HEIGHT, adHeight + "");
			}
			if (KEY_OPTIONAL_AD_WIDTH != null) {
				optionalParams.put(KEY_OPTIONAL_AD_WIDTH, adWidth + "");
			}
			if (KEY_TESTMODE != null && BuildConfig.DEBUG) {
				optionalParams.put(KEY_TESTMODE, "1");
			}
			if (KEY_KEYWORDS != null && BuildConfig.DEBUG) {
				optionalParams.put(KEY_KEYWORDS, "inneractive,test");
			}
		}

		// adType is always taken from one of the constants above, so it is null only when that
		// constant could not be looked up.
		View adNetworkView = null;
		if (adType != null) {
			adNetworkView = (View) ReflectionFactory.create(
				"com.inneractive.api.ads.InneractiveAd",
				new Object[] { activity, adUnit.getProviderId(),
					adType, 60, optionalParams });
		}

		return adNetworkView;
	}

	public static void loadAd(BaseActivity ba, final View placeholderView, View rawAdView,
		final AdEventDelegate eventDelegate) {
		final Object adListener = ReflectionFactory.implementInterface(
			"com.inneractive.api.ads.InneractiveAdListener",
			new ReflectionMethodHandler() {
				@Override
				public Object handle(final Object proxy, final Method method, final Object[] args)
					throws Throwable {
					final String methodName = method.getName();

					// Callback names are matched case-insensitively, and the proxy returns null
					// for every method.
					if ("onIaDismissScreen".equalsIgnoreCase(methodName)) {
						if (eventDelegate != null) {
							eventDelegate.dismiss();
						}
					} else if ("onIaDefaultAdReceived".equalsIgnoreCase(methodName)) {
						if (ABAnimations.FADE_IN != null) {
							placeholderView.startAnimation(ABAnimations.FADE_IN);
						}
						placeholderView.setVisibility(View.VISIBLE);

						if (eventDelegate != null) {
							eventDelegate.success(false);
						}
					} else if ("onIaAdReceived".equalsIgnoreCase(methodName)) {
						if (ABAnimations.FADE_IN != null) {
							placeholderView.startAnimation(ABAnimations.FADE_IN);
						}
						placeholderView.setVisibility(View.VISIBLE);

						if (eventDelegate != null) {
							eventDelegate.success(false);
						}
					} else if ("onIaAdFailed".equalsIgnoreCase(methodName)) {
						if (eventDelegate != null) {
							eventDelegate.failure();
						}
					} else if ("onIaAdClicked".equalsIgnoreCase(methodName)) {
						if (eventDelegate != null) {
							eventDelegate.click();
						}
					}

					return null;
				}
			});
		// rawAdView should be the view from getAdView, because the listener setter is looked up by
		// name on it.
		ReflectionFactory.call(rawAdView, "setInneractiveListener", adListener);
	}
}
