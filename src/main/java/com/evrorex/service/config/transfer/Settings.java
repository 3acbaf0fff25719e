/*
 * Holds the app-wide settings read from the configuration and hands them out through plain
 * getters. The flags are Boolean objects, so an absent flag stays null; AuthHelper reads
 * authEnabled with Boolean.TRUE.equals, so null counts as off. The lists and maps start empty, and
 * each getter returns the live collection rather than a copy, so every caller shares one instance.
 * AuthHelper.populateTokens writes auth_token, user_name and auth_roles into the generic
 * dictionary.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide settings of the configuration. Colours are hex strings (#RRGGBB or RRGGBBAA).
 */
public class Settings implements Serializable {

	private static final long serialVersionUID = 1L;

	private String appCode;
	private String shortName;
	private Boolean requiresAuth;
	/**
	 * Counts as on only when TRUE, and then only together with a login action and the module's own
	 * requiresAuth (AuthHelper.isAuthEnabledForModule).
	 */
	private Boolean authEnabled;
	private String authPasscode;
	private Boolean androidHideTabTitle;
	private Boolean enableGlobalBackground;
	private String logoBarColor;
	private String logoBarTextColor;
	private String tabBarColor;
	private String tabBarTextColor;
	private String headingColor;
	private String headingTextColor;
	private String shellBackgroundColor;
	private String shellSelectedBackgroundColor;
	private String shellTextColor;
	private String shellSelectedTextColor;
	private String randomColor2;
	private String randomColor3;
	private List<SplashScreens> splashScreens = new ArrayList<SplashScreens>();
	/**
	 * Values that templates such as {{auth_token}} resolve against; AuthHelper.populateTokens
	 * refreshes the login entries here after login and logout.
	 */
	private CompactMap<String, Object> genericDictionary = new CompactMap<String, Object>();
	private CompactMap<String, Object> extraSettings = new CompactMap<String, Object>();

	public String getAppCode() {
		return appCode;
	}

	public String getShortName() {
		return shortName;
	}

	public Boolean getRequiresAuth() {
		return requiresAuth;
	}

	public Boolean getAuthEnabled() {
		return authEnabled;
	}

	public String getAuthPasscode() {
		return authPasscode;
	}

	public Boolean getAndroidHideTabTitle() {
		return androidHideTabTitle;
	}

	/**
	 * Returns the Boolean object, which is null when the setting is absent, so unboxing it
	 * straight into a boolean would throw.
	 */
	public Boolean isEnableGlobalBackground() {
		return enableGlobalBackground;
	}

	public String getLogoBarColor() {
		return logoBarColor;
	}

	public String getLogoBarTextColor() {
		return logoBarTextColor;
	}

	public String getTabBarColor() {
		return tabBarColor;
	}

	public String getTabBarTextColor() {
		return tabBarTextColor;
	}

	public String getHeadingColor() {
		return headingColor;
	}

	public String getHeadingTextColor() {
		return headingTextColor;
	}

	public String getShellBackgroundColor() {
		return shellBackgroundColor;
	}

	public String getShellSelectedBackgroundColor() {
		return shellSelectedBackgroundColor;
	}

	public String getShellTextColor() {
		return shellTextColor;
	}

	public String getShellSelectedTextColor() {
		return shellSelectedTextColor;
	}

	public String getRandomColor2() {
		return randomColor2;
	}

	public String getRandomColor3() {
		return randomColor3;
	}

	public List<SplashScreens> getSplashScreens() {
		return splashScreens;
	}

	public CompactMap<String, Object> getGenericDictionary() {
		return genericDictionary;
	}

	public CompactMap<String, Object> getExtraSettings() {
		return extraSettings;
	}

	/**
	 * AuthHelper.authActionExists looks up modes such as login here, and it allows for a null
	 * value or a null action map.
	 */
	private AuthActionSettings authActionSettings = new AuthActionSettings();

	public AuthActionSettings getAuthActionSettings() {
		return authActionSettings;
	}

	private CompactMap<String, ButtonSet> buttonSettings = new CompactMap<String, ButtonSet>();

	/** Button sets by id; a module (or detail fragment) names its set with buttonSetId. */
	public CompactMap<String, ButtonSet> getButtonSettings() {
		return buttonSettings;
	}
}
