package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * How a downloaded document is cached: under which id, and for how many seconds.
 */
public class CacheSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cacheId;
	private int cacheTime;

	public CacheSettings(String cacheId, int cacheTime) {
		this.cacheId = cacheId;
		this.cacheTime = cacheTime;
	}

	public String getCacheId() {
		return cacheId;
	}

	public int getCacheTime() {
		return cacheTime;
	}
}
