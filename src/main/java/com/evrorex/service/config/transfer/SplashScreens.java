package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One image of the splash slideshow, named as a file of a content package.
 */
public class SplashScreens implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private int secondsToDisplay;

	public String getFileName() {
		return fileName;
	}

	public int getSecondsToDisplay() {
		return secondsToDisplay;
	}
}
