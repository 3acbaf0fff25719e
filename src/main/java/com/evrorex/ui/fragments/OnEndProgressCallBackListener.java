package com.evrorex.ui.fragments;

/**
 * Told when a builder has finished loading a fragment's content.
 */
public interface OnEndProgressCallBackListener {
	void onProgressEnd();
}
