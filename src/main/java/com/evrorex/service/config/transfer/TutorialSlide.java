package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One slide of a tutorial. Title and description are templates filled from the global
 * dictionary; the images are packaged image names, possibly prefixed cache:// or support://.
 */
public class TutorialSlide implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title = "";
	private String description = "";
	private String fgImage = "";
	private String bgImage = "";

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Never null.
	 */
	public String getFgImage() {
		return fgImage == null ? "" : fgImage;
	}

	/**
	 * Never null.
	 */
	public String getBgImage() {
		return bgImage == null ? "" : bgImage;
	}
}
