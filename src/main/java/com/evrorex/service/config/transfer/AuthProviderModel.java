package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;

/**
 * One OAuth2 provider of the configuration (config.providers[]): its type ("pwcabhybrid"), its id
 * and the settings its OAuth2 model is built from.
 */
public class AuthProviderModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String providerId;
	private CompactMap<String, Object> settings = new CompactMap<String, Object>();

	public String getType() {
		return type;
	}

	public String getProviderId() {
		return providerId;
	}

	public CompactMap<String, Object> getSettings() {
		return settings;
	}
}
