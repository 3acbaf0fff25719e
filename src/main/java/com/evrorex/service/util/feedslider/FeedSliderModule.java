package com.evrorex.service.util.feedslider;

/**
 * One module of a feed slider section: its route id, whether the user may switch it (disabled
 * means locked), and whether it is switched on.
 */
public class FeedSliderModule {

	private String routeId;
	private boolean disabled;
	private boolean value;

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
