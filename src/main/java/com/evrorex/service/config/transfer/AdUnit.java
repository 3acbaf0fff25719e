package com.evrorex.service.config.transfer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * One ad of an ad zone. The provider (AdMob, DFP, Inneractive, Image, Webpage) picks the renderer;
 * providerId is the network's unit id, or the image / page URL for Image and Webpage units, and
 * actionUrl is where a tap on an Image unit leads. Width and height are dp numbers or "max".
 * The failed flag is runtime state: set when the unit could not be shown, cleared on the zone's
 * refresh.
 */
public class AdUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private String unitId;
	private String title;
	private String provider;
	private String providerId;
	/** "smartbanner" asks the network for a smart banner. */
	private String type;
	private String width;
	private String height;
	/** Weight of the unit in the random pick among the units of its tier. */
	private double frequency = 1;
	private int tier;
	private boolean enabled = true;
	private String actionUrl;

	@JsonIgnore
	private transient boolean failed;

	public String getUnitId() {
		return unitId;
	}

	public String getTitle() {
		return title;
	}

	public String getProvider() {
		return provider;
	}

	public String getProviderId() {
		return providerId;
	}

	public String getType() {
		return type;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public double getFrequency() {
		return frequency;
	}

	public int getTier() {
		return tier;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	@JsonIgnore
	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
