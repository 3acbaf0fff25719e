/*
 * Shows, hides and fills the bottom ad area of an activity, reached through one shared instance.
 * build hides the container for modal activities and otherwise delegates to the four-argument
 * buildBottomBanner, which the shorter overloads also reach with false defaults. That method uses
 * the container's view tag as a populated marker, so an ad is requested once per container unless
 * overridePopulated is set. Ad events are passed back to the ad helper for click, failure and
 * impression logging.
 */
package com.evrorex.ui.builders;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventListener;
import com.evrorex.ui.ads.renderer.LegacyRenderer;
import com.evrorex.ui.helpers.AdHelper;

public class AdBarBuilder {
	/**
	 * Created eagerly; the protected constructor allows subclasses, but getInstance always returns
	 * this object.
	 */
	private static AdBarBuilder instance = new AdBarBuilder();

	protected AdBarBuilder() {
	}

	public static AdBarBuilder getInstance() {
		return instance;
	}

	public void build(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation) throws ABSystemException {
		build(baseActivity, module, navLocation, false);
	}
	
	public void build(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, Boolean orientationChange) throws ABSystemException {
		// Modal screens get no ad: the container is made invisible and given zero height so it
		// takes no space.
		if (baseActivity.isModal()) {
			View adbarWrapper = baseActivity.findViewById(R.id.ad_container);
			if (adbarWrapper != null) {
				adbarWrapper.setVisibility(View.INVISIBLE);
				adbarWrapper.getLayoutParams().height = 0;
			}
		} else {
			buildBottomBanner(baseActivity, navLocation, false, orientationChange);
		}
	}
	
	public void buildBottomBanner(BaseActivity baseActivity, SLNavigationLocation navLocation) {
		buildBottomBanner(baseActivity, navLocation, false);
	}
	
	public void buildBottomBanner(BaseActivity baseActivity, SLNavigationLocation navLocation, Boolean overridePopulated) {
		buildBottomBanner(baseActivity, navLocation, overridePopulated, false);
	}
	
	/**
	 * The Boolean arguments are unboxed when a condition reaches them, so a null there throws
	 * NullPointerException.
	 */
	public void buildBottomBanner(BaseActivity baseActivity, SLNavigationLocation navLocation, Boolean overridePopulated, Boolean orientationChange) { 
		final View adContainer = baseActivity.findViewById(R.id.ad_container);
		if (adContainer != null) {
			AdZone adZone = AdHelper.getInstance().findAdZoneByKey("bottomBanner");
			Boolean showAd = true;
			
			android.view.ViewGroup.LayoutParams params = adContainer.getLayoutParams();
			
			if (!showAd) {
				adContainer.setVisibility(View.INVISIBLE);
				params.height = 0;
				adContainer.setLayoutParams(params);
			} else {
				if (adZone == null) {
					// Without a configured zone the legacy renderer runs once: the tag is set
					// first, so later calls find it and skip.
					if (adContainer.getTag() == null) {
						adContainer.setTag("Populated");
						LegacyRenderer legacyRenderer = new LegacyRenderer();
						legacyRenderer.build(baseActivity, (ViewGroup)adContainer, null, null, null);
					}
				} else if (adZone.isEnabled() && (adContainer.getTag() == null || overridePopulated) && !orientationChange) {
					ViewGroup adPlaceholder = (ViewGroup) baseActivity.findViewById(R.id.ad_placeholder);
					AdHelper.getInstance().build(baseActivity, adZone, adPlaceholder, new AdEventListener() {

						public void onAction(BaseActivity baseActivity,
								CompactMap<String, String> extras) {
							AdHelper.getInstance().logAdClicked(baseActivity, extras);	
						}

						public void onClose(BaseActivity baseActivity,
								CompactMap<String, String> extras) {

						}

						public void onFailure(BaseActivity baseActivity,
								CompactMap<String, String> extras) {
							AdHelper.getInstance().logAdFailed(baseActivity, extras);
						}

						public void onLoad(BaseActivity baseActivity,
								CompactMap<String, String> extras, boolean requiresCloseButton) {
							// The tag is set only on a successful load, so after a failure the
							// next call requests an ad again.
							android.view.ViewGroup.LayoutParams params = adContainer.getLayoutParams();
							adContainer.setTag("Populated");
							params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
							adContainer.setLayoutParams(params);
							adContainer.setVisibility(View.VISIBLE);
							
							AdHelper.getInstance().logAdImpression(baseActivity, extras);	
						}
					})
					;
				}
			}
		}
	}

	public void triggerBottomBarVisibility(BaseActivity baseActivity, boolean showAd) {
		final View adContainer = baseActivity.findViewById(R.id.ad_container);
		if (adContainer != null) {
			android.view.ViewGroup.LayoutParams params = adContainer.getLayoutParams();
			
			if (!showAd) {
				adContainer.setVisibility(View.INVISIBLE);
				params.height = 0;
				adContainer.setLayoutParams(params);
			} else {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				adContainer.setLayoutParams(params);
				adContainer.setVisibility(View.VISIBLE);
			}
		}
	}
}
