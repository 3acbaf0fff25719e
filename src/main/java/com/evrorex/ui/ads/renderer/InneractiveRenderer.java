package com.evrorex.ui.ads.renderer;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.ads.handler.InneractiveHandler;

/**
 * Shows an Inneractive ad (com.inneractive.api.ads.InneractiveAd, reached through
 * InneractiveHandler by reflection). The ad view requests its ad itself once it is attached; the
 * handler only listens. Without that SDK there is no view and the build fails.
 */
public class InneractiveRenderer extends AdRenderer {
	private View adView;

	@Override
	public boolean build(final BaseActivity activity, final ViewGroup viewParent,
		final AdZone adZone, final AdUnit adUnit,
		final AdEventDelegate eventDelegate) {
		adView = InneractiveHandler.getAdView(activity, adZone, adUnit);
		if (adView == null) {
			return false;
		}

		InneractiveHandler.loadAd(activity, viewParent, adView, eventDelegate);
		viewParent.addView(adView);
		return true;
	}

	@Override
	public void destroy(final BaseActivity activity) {
		if (adView != null) {
			if (adView.getParent() instanceof ViewGroup) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			adView = null;
		}
	}
}
