package com.evrorex.ui.ads;

import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.activities.BaseActivity;

/**
 * Receives ad lifecycle events, each with the activity and the ad's string data. Only onLoad
 * carries the close button flag.
 */
public interface AdEventListener {
	/**
	 * Called when the ad loads the content
	 */
	public void onLoad(BaseActivity ba, CompactMap<String, String> data, boolean showCloseButton);

	/**
	 * Called when the ad encountered an error
	 */
	public void onFailure(BaseActivity ba, CompactMap<String, String> data);

	/**
	 * Called when the ad is clicked
	 */
	public void onAction(BaseActivity ba, CompactMap<String, String> data);

	/**
	 * Called when the ad closes
	 */
	public void onClose(BaseActivity ba, CompactMap<String, String> data);
}
