/*
 * Callbacks an ad handler uses to report load, failure, click and dismiss.
 */
package com.evrorex.ui.ads;

public interface AdEventDelegate {
	public void success(boolean showCloseButton);
	public void failure();
	public void click();
	public void dismiss();
}
