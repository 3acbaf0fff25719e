package com.evrorex.service.util.feedslider;

import java.util.ArrayList;

/**
 * One section of the feed slider: its heading, its letter in the jump index, how many stories
 * each strip shows at most, and its modules.
 */
public class FeedSliderModuleGroup {

	private String heading;
	private String jumpIndex;
	private int maxItems;
	private ArrayList<FeedSliderModule> modules = new ArrayList<FeedSliderModule>();

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getJumpIndex() {
		return jumpIndex;
	}

	public void setJumpIndex(String jumpIndex) {
		this.jumpIndex = jumpIndex;
	}

	public int getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}

	/** Never null. */
	public ArrayList<FeedSliderModule> getModules() {
		return modules;
	}
}
