package com.evrorex.ui.ads.renderer;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;

/**
 * What is left when no ad zone is configured (the bottom banner of an app without ads) or no unit
 * of a zone could be shown: no ad, and the container collapses so it takes no room. Zone, unit and
 * delegate may all be null; the build never fails, so nothing is marked failed.
 */
public class LegacyRenderer extends AdRenderer {

	@Override
	public boolean build(final BaseActivity activity, final ViewGroup viewParent,
		final AdZone adZone, final AdUnit adUnit,
		final AdEventDelegate eventDelegate) {
		if (viewParent != null) {
			viewParent.setVisibility(View.GONE);
		}
		return true;
	}

	@Override
	public void destroy(final BaseActivity activity) {
		// Nothing was created.
	}
}
