package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One analytics provider of the configuration: its type ("piwik", "flurry") and credentials.
 */
public class AnalyticSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String apiSiteId;
	private String apiKey;
	private String apiUrl;

	public String getType() {
		return type;
	}

	public String getApiSiteId() {
		return apiSiteId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiUrl() {
		return apiUrl;
	}
}
