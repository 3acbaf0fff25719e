package com.evrorex.service.util;

import java.util.ArrayList;

/**
 * The route ids switched on in the feed slider's settings, stored as {"list":[...]}.
 */
public class FeedSliderPreferences {

	private ArrayList<String> list = new ArrayList<String>();

	/** Never null. */
	public ArrayList<String> getList() {
		return list;
	}
}
