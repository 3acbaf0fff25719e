package com.evrorex.ui.ads.renderer;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.ads.handler.AdMobHandler;
import com.evrorex.ui.handlers.ReflectionFactory;

/**
 * Shows a legacy AdMob banner (com.google.ads.AdView, reached through AdMobHandler by reflection).
 * Without that SDK there is no view and the build fails, so the zone moves on to its next unit.
 */
public class AdMobRenderer extends AdRenderer {
	private View adView;

	@Override
	public boolean build(final BaseActivity activity, final ViewGroup viewParent,
		final AdZone adZone, final AdUnit adUnit,
		final AdEventDelegate eventDelegate) {
		adView = AdMobHandler.getAdView(activity, viewParent, adZone, adUnit);
		if (adView == null) {
			return false;
		}

		viewParent.addView(adView);
		AdMobHandler.loadAd(activity, viewParent, adView, eventDelegate);
		return true;
	}

	@Override
	public void destroy(final BaseActivity activity) {
		if (adView != null) {
			if (adView.getParent() instanceof ViewGroup) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			ReflectionFactory.call(adView, "destroy");
			adView = null;
		}
	}
}
