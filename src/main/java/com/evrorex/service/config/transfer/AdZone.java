package com.evrorex.service.config.transfer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ad zone of the configuration ("bottomBanner", "launchInterstitial", "detailInterstitial" or a
 * shell's "shellAdZone"), holding its ad units in tiers. The current tier and the time of the last
 * refresh are runtime state kept by AdHelper, not read from the JSON.
 */
public class AdZone implements Serializable {

	private static final long serialVersionUID = 1L;

	private String zoneKey;
	private boolean enabled = true;
	/** Seconds between refreshes; 0 or less never refreshes. */
	private int refreshRate;
	/** "banner", "box" or "interstitial". */
	private String creativeType;
	private List<AdUnit> units = new ArrayList<AdUnit>();

	@JsonIgnore
	private transient int currentTier;
	@JsonIgnore
	private transient long lastRefreshMillis;

	public String getZoneKey() {
		return zoneKey;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getRefreshRate() {
		return refreshRate;
	}

	public String getCreativeType() {
		return creativeType;
	}

	public List<AdUnit> getUnits() {
		return units;
	}

	/**
	 * The tier the next pick is made from. It starts at 0 and AdHelper moves it on when every unit
	 * of the tier is disabled or failed.
	 */
	@JsonIgnore
	public int getCurrentTier() {
		return currentTier;
	}

	public void setCurrentTier(int currentTier) {
		this.currentTier = currentTier;
	}

	/**
	 * When the zone's failed flags were last cleared; 0 until the zone is first built.
	 */
	@JsonIgnore
	public long getLastRefreshMillis() {
		return lastRefreshMillis;
	}

	public void setLastRefreshMillis(long lastRefreshMillis) {
		this.lastRefreshMillis = lastRefreshMillis;
	}
}
