/*
 * Base for ad renderers. render runs the subclass's build step and, when build returns false,
 * marks the ad unit failed and then notifies the delegate. Subclasses supply build and destroy,
 * and findWebView helps locate a web view inside a built ad.
 */
package com.evrorex.ui.ads;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;

public abstract class AdRenderer {
	/**
	 * A null delegate is allowed; the unit is still marked failed.
	 */
	public void render(final BaseActivity activity, final ViewGroup viewParent, final AdZone adZone,
		final AdUnit adUnit,
		final AdEventDelegate eventDelegate) {
		final boolean success = this.build(activity, viewParent, adZone, adUnit, eventDelegate);
		if (!success) {
			// Mark as failed
			adUnit.setFailed(true);

			if (eventDelegate != null) {
				eventDelegate.failure();
			}
		}
	}

	public abstract boolean build(final BaseActivity activity, final ViewGroup viewParent,
		final AdZone adZone, final AdUnit adUnit,
		final AdEventDelegate eventDelegate);

	public abstract void destroy(final BaseActivity activity);

	/**
	 * Depth-first search that returns the first WebView found, or null. For example, a layout
	 * whose first child yields null and whose second child contains one returns the second child's
	 * web view.
	 */
	public WebView findWebView(final View v) {
		WebView wv = null;
		if (v == null) {
			wv = null;
		} else if (v instanceof WebView) {
			wv = (WebView) v;
		} else if (v instanceof ViewGroup) {
			for (int i = 0, n = ((ViewGroup) v).getChildCount(); i < n; i++) {
				final View child = ((ViewGroup) v).getChildAt(i);

				wv = findWebView(child);
				if (wv != null) {
					break;
				}
			}
		}

		return wv;
	}
}
