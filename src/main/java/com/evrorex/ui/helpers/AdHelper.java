/*
 * Picks and shows ads for zones defined in the session config. findAdZoneByKey looks up a zone,
 * and the public build clears failed flags when the zone is due for a refresh. The private build
 * then asks getNextAd for a weighted random unit, maps its provider to a renderer with
 * getAdRenderer, retries on failure and falls back to LegacyRenderer. Bottom banner refreshes are
 * posted on the shared static handler, which stopAds clears. buildInterstitial connects this chain
 * to the full-screen container and to analytics logging.
 */
package com.evrorex.ui.helpers;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdEventListener;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.ads.renderer.AdMobRenderer;
import com.evrorex.ui.ads.renderer.DFPRenderer;
import com.evrorex.ui.ads.renderer.ImageRenderer;
import com.evrorex.ui.ads.renderer.InneractiveRenderer;
import com.evrorex.ui.ads.renderer.LegacyRenderer;
import com.evrorex.ui.ads.renderer.WebPageRenderer;
import com.evrorex.ui.builders.AdBarBuilder;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;

public class AdHelper {

	public static final String LAUNCH_INTERSTITIAL = "launchInterstitial";
	public static final String DETAIL_INTERSTITIAL = "detailInterstitial";
	public static final String BOTTOM_BANNER = "bottomBanner";
	public static final String NAVBOX = "navBox";
	
	/**
	 * Shared by every zone; the no-argument Handler binds to the Looper of the thread that loads
	 * this class, and both the banner refresh and stopAds act on all of its pending messages.
	 */
	public static Handler adRunnerHandler = new Handler();
	/**
	 * Created eagerly; the ad callbacks re-enter through getInstance, so retries and refreshes all
	 * run on this one object.
	 */
	private static AdHelper instance = new AdHelper();
	public static AdHelper getInstance() {
		return instance;
	}
	private AdHelper() { }
	
	/**
	 * Hands the bottom banner to AdBarBuilder with an unknown navigation location.
	 */
	public static void startAds(BaseActivity activity) {
		AdBarBuilder.getInstance().buildBottomBanner(activity, SLNavigationLocation.unknown, true);
	}
	
	public static void stopAds() {
		adRunnerHandler.removeCallbacksAndMessages(null);
	}	
	
	
	/**
	 * Matches zone keys case-insensitively and returns the first match; a null or blank key, or a
	 * missing zone list, gives null.
	 */
	public AdZone findAdZoneByKey(String adZoneKey) {
		if(adZoneKey != null && adZoneKey.trim().length() != 0
				&& Session.getInstance().getConfig().getAdZones() != null) {
			for(AdZone adZone : Session.getInstance().getConfig().getAdZones()) {
				if(adZoneKey.equalsIgnoreCase(adZone.getZoneKey())) {
					return adZone;
				}
			}
		}
		return null;		
	}
	
	/**
	 * Draws a unit by weight from the zone's current tier, counting only units that are enabled
	 * and not flagged as failed. The tier is stored on the zone, so a tier change made here lasts
	 * across calls, and resetZone does not move it back.
	 */
	public AdUnit getNextAd(AdZone adZone) {
		double totalFrequency = 0;
		ArrayList<AdUnit> units = new ArrayList<AdUnit>();
		int tierCount = 0;
		
		// Look for current Tier
		for(AdUnit unit : adZone.getUnits()) {
			if(unit.getTier() == adZone.getCurrentTier()) {
				// Found Tier
				tierCount++;
				if(unit.isEnabled() && !unit.isFailed()) {
					totalFrequency += unit.getFrequency();
					units.add(unit);
				}	
			}
		}		

		// If the tier has units but none usable, drop to next tier
		if(totalFrequency == 0 && tierCount > 0) {
			adZone.setCurrentTier(adZone.getCurrentTier() + 1);
			return getNextAd(adZone);
		}
		
		// Pick a unit based on random value in total frequency
		double checkValue = Math.random() * totalFrequency;
		double checkFrequency = 0;
		for(AdUnit unit : units) {
			checkFrequency += unit.getFrequency();
			if(checkValue <= checkFrequency) {
				return unit;
			}
		}
		
		// Reached when the current tier has no units at all, including after stepping past the
		// last tier, which ends the recursion.
		return null;
	}
	
	/**
	 * Clears only the failed flags; enabled flags and the zone's current tier stay as they are.
	 */
	public void resetZone(AdZone adZone) {
		for(AdUnit unit : adZone.getUnits()) {
			unit.setFailed(false);
		}	
	}

	public void build(final BaseActivity activity, final AdZone adZone, final ViewGroup container, final AdEventListener adEventListener) {
		// Reset failed units when the zone is due for a refresh
		boolean triggerDisplay = true;
		boolean resetZone = false;
		
		// The refresh rate is in seconds: with a rate of 30 and the last refresh 40000 ms ago,
		// 40000 exceeds 30000 and the failed flags are cleared.
		if(adZone.getRefreshRate() > 0) {
			if(System.currentTimeMillis() - adZone.getLastRefreshMillis() > adZone.getRefreshRate() * 1000) {
				resetZone = true;
				adZone.setLastRefreshMillis(System.currentTimeMillis());
			}
		}
		
		// Zero means the zone has never been built, so its flags are cleared and the timestamp is
		// set on first use.
		if(adZone.getLastRefreshMillis() == 0) {
			resetZone = true;
			adZone.setLastRefreshMillis(System.currentTimeMillis());	
		}
		
		if(resetZone) {
			resetZone(adZone);
		}
		
		if(triggerDisplay) {
			build(activity, adZone, container, adEventListener, 0);
		}
		
	}
		
	/**
	 * Each retry moves to the next position. A failed unit is flagged before the retry, so getNextAd
	 * skips it; once it returns null, or every position is tried, the zone reports its failure.
	 */
	private void build(final BaseActivity activity, final AdZone adZone, final ViewGroup container, final AdEventListener adEventListener, final int position) {
		final AdUnit adUnit = getNextAd(adZone);
		if(adUnit != null) {
			// Create ad params
			final CompactMap<String, String> extras = new CompactMap<String, String>();
			// These extras go to every listener callback, and their unitId and title become the
			// analytics key.
			extras.put("zone", adZone.getZoneKey());
			extras.put("provider", adUnit.getProvider());
			extras.put("providerId", adUnit.getProviderId());
			extras.put("title", adUnit.getTitle());
			extras.put("unitId", adUnit.getUnitId());
			
			// Same as position < unit count: with three units, positions 0 to 2 render and
			// position 3 takes the fallback branch.
			if(position + 1 <= adZone.getUnits().size()) {
				// Find Renderer
				AdRenderer renderer = getAdRenderer(adUnit);
				if(renderer != null) {
					renderer.render(activity, container, adZone, adUnit, new AdEventDelegate() {
						@Override
						public void failure() {
							// Flagging before the retry makes getNextAd leave this unit out of the
							// next draw.
							adUnit.setFailed(true);
							renderer.destroy(activity);
							getInstance().build(activity, adZone, container, adEventListener, position + 1);
						}	
						@Override
						public void success(final boolean includeBackBtn) {
							if(adEventListener != null) {
								adEventListener.onLoad(activity, extras, includeBackBtn);
							}
							
							// Set up auto-refresh
							if(BOTTOM_BANNER.equalsIgnoreCase(adZone.getZoneKey())
									&& adZone.getUnits() != null && adZone.getUnits().size() > 1) {
					        	Runnable runnable = new Runnable() {
						    		@Override
						    		public void run() {
							    		renderer.destroy(activity);
							    		// Rebuilds at the same position through the private build,
							    		// so the refresh itself clears no failed flags.
							    		getInstance().build(activity, adZone, container, adEventListener, position);
						    		}
					        	}; 
				               
								// Clearing the shared handler first leaves a single pending
								// refresh, but it also drops anything else queued on it.
								adRunnerHandler.removeCallbacksAndMessages(null);	
								adRunnerHandler.postDelayed(runnable, ((long)adZone.getRefreshRate()) * 1000);
							}
						}
						@Override
						public void dismiss() {
							if(adEventListener != null) {
								adEventListener.onClose(activity, extras);
							}
						}
						@Override
						public void click() {
							if(adEventListener != null) {
								// A missing action URL is sent as an empty string.
								extras.put("action", adUnit.getActionUrl() == null ? "" : adUnit.getActionUrl());
								adEventListener.onAction(activity, extras);
							}							
						}
					});				
				} else {
					// A provider with no renderer counts as a failed unit, and the next position
					// is tried.
					adUnit.setFailed(true);
					getInstance().build(activity, adZone, container, adEventListener, position + 1);
				}
			} else {
				if(adEventListener != null) {
					adEventListener.onFailure(activity, extras);
				}
				
				// Fall back to the legacy renderer
				AdRenderer renderer = new LegacyRenderer();
				// No delegate is passed here, so this render is not tied to the retry or refresh
				// chain.
				renderer.render(activity, container, adZone, adUnit, null);						 						
			}
		} else {
			// Every unit has failed: the zone reports its failure and falls back as above
			final CompactMap<String, String> extras = new CompactMap<String, String>();
			// Only the zone key is known here, so the analytics key built from these extras is
			// empty.
			extras.put("zone", adZone.getZoneKey());
			if(adEventListener != null) {
				adEventListener.onFailure(activity, extras);
			}
			new LegacyRenderer().render(activity, container, adZone, null, null);
		}
	}
	
	/**
	 * Providers match case-insensitively; iAd, an unknown provider or a null unit all return null,
	 * which build treats as a failed unit.
	 */
	private AdRenderer getAdRenderer(AdUnit adUnit) {
		if(adUnit != null) {
			// Pick the renderer for the unit's provider
			if("AdMob".equalsIgnoreCase(adUnit.getProvider())) {
				return new AdMobRenderer();								
			} else if("DFP".equalsIgnoreCase(adUnit.getProvider())) {
				return new DFPRenderer();								
			} else if("Inneractive".equalsIgnoreCase(adUnit.getProvider())) {
				return new InneractiveRenderer();								
			} else if("Image".equalsIgnoreCase(adUnit.getProvider())) {
				return new ImageRenderer();								
			} else if("Webpage".equalsIgnoreCase(adUnit.getProvider())) {
				return new WebPageRenderer();								
			} else if("iAd".equalsIgnoreCase(adUnit.getProvider())) {
				return null;
			}
		}
		return null;
	}

	public void buildInterstitial(final BaseActivity activity, String adZoneKey) {
		AdZone adZone = findAdZoneByKey(adZoneKey);
		final ViewGroup adContainer = (ViewGroup)activity.findViewById(R.id.ad_full_container);
		// A screen without the full-screen ad container (the continent map, the map selector)
		// shows no interstitial.
		if(adZone != null && adContainer != null) {

			// Hide ad container until the ad is loaded
			// INVISIBLE keeps the container's layout space, unlike GONE.
			adContainer.setVisibility(View.INVISIBLE);
			
			build(activity, adZone, adContainer, new AdEventListener() {
				@Override
				public void onLoad(final BaseActivity activity, CompactMap<String, String> extraParams, final boolean showCloseButton) {
					logAdImpression(activity, extraParams); 
					
					// Reveal Ad
					adContainer.postDelayed(new Runnable() {
						@Override
						public void run() {
							adContainer.setVisibility(View.VISIBLE);
							
							// Set up close button 
							if(showCloseButton) {
								// A close button is shown only when the renderer asked for one
								// through success.
								final View buttonBack = activity.findViewById(R.id.button_back);
								buttonBack.setVisibility(View.VISIBLE);
								buttonBack.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Closing hides the button and takes the container out of
										// the layout with GONE.
										buttonBack.setVisibility(View.INVISIBLE);
										adContainer.setVisibility(View.GONE);							
									}
								});
							}
						}
					}, 2000);
				}
				@Override
				public void onClose(BaseActivity activity, CompactMap<String, String> extraParams) {
					// Looks the container up again, then hides it fully with GONE.
					activity.findViewById(R.id.ad_full_container).setVisibility(View.INVISIBLE);
					adContainer.setVisibility(View.GONE);
				}
				@Override
				public void onFailure(BaseActivity activity, CompactMap<String, String> extraParams) {
					// On failure the container stays INVISIBLE and the failure is passed to
					// logAdFailed.
					activity.findViewById(R.id.ad_full_container).setVisibility(View.INVISIBLE);
					logAdFailed(activity, extraParams);
				}
				@Override
				public void onAction(BaseActivity activity, CompactMap<String, String> extraParams) {
					logAdClicked(activity, extraParams);
				}			
			});
		}
	}
	
	public void logAdClicked(BaseActivity activity, CompactMap<String, String> extras) {
		String key = getAnalyticsId(extras);
		AnalyticsHelper.logEvent(activity, "Ad", "Click", key);
	}
	
	public void logAdImpression(BaseActivity activity, CompactMap<String, String> extras) {
		String key = getAnalyticsId(extras);
		AnalyticsHelper.logEvent(activity, "Ad", "Impression", key);
	}
	
	public void logAdFailed(BaseActivity activity, CompactMap<String, String> extras) {
	}
	
	/**
	 * Builds unitId or unitId|title, for example 123|Top; a title without a unitId gives an empty
	 * key.
	 */
	private String getAnalyticsId(CompactMap<String, String> extras) {
		String key = "";
		if(extras.containsKey("unitId") && !ConvertHelper.isEmpty(extras.get("unitId"))) {
			key = extras.get("unitId");
			if(extras.containsKey("title") && !ConvertHelper.isEmpty(extras.get("title"))) {
				key += "|" + extras.get("title");
			}
		}
		return key;
	}
}
