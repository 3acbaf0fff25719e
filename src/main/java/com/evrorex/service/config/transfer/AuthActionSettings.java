package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;

/**
 * The login settings of the configuration (settings.authActionSettings): the auth actions by mode
 * ("login", "registration", "forgotPassword") and free extra settings such as loginHelperText.
 */
public class AuthActionSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	private CompactMap<String, AuthAction> authActions = new CompactMap<String, AuthAction>();
	private CompactMap<String, Object> extraSettings = new CompactMap<String, Object>();

	/**
	 * Never null; the values are AuthAction beans, keyed by mode.
	 */
	public CompactMap<String, AuthAction> getAuthActions() {
		return authActions;
	}

	public CompactMap<String, Object> getExtraSettings() {
		return extraSettings;
	}
}
