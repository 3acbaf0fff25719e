package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * A downloadable bundle of content files (images, sounds, fonts, pages), unpacked into the app's
 * external directory.
 */
public class ContentPackage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String url;
	private String version;
	private long size;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public long getSize() {
		return size;
	}
}
