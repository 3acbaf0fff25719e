package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * The app's configuration as the server delivers it: settings, the module tree and the parts the
 * screens are built from.
 */
public class Config implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The configuration's version on the server; the update check compares it. */
	private int version;
	private Settings settings = new Settings();
	private List<Modules> modules = new ArrayList<Modules>();
	private List<AnalyticSetting> analytics = new ArrayList<AnalyticSetting>();

	public int getVersion() {
		return version;
	}

	public Settings getSettings() {
		return settings;
	}

	public List<Modules> getModules() {
		return modules;
	}

	public List<AnalyticSetting> getAnalytics() {
		return analytics;
	}

	private List<AdZone> adZones = new ArrayList<AdZone>();

	public List<AdZone> getAdZones() {
		return adZones;
	}

	private ArrayList<AuthProviderModel> providers = new ArrayList<AuthProviderModel>();
	private Map<String, SLFormModel> forms = new LinkedHashMap<String, SLFormModel>();
	private Map<String, SLSurveyModel> surveys = new LinkedHashMap<String, SLSurveyModel>();

	public ArrayList<AuthProviderModel> getProviders() {
		return providers;
	}

	/** Keyed by form id; ActionHandler looks ids up in lower case. */
	public Map<String, SLFormModel> getForms() {
		return forms;
	}

	/** Keyed by lower-case survey id. */
	public Map<String, SLSurveyModel> getSurveys() {
		return surveys;
	}

	private List<TutorialConfig> tutorials = new ArrayList<TutorialConfig>();

	/** The tutorial with this identifier (case ignored), or null. */
	public TutorialConfig findTutorial(String identifier) {
		if (identifier == null || tutorials == null)
			return null;
		for (TutorialConfig tutorial : tutorials) {
			if (tutorial != null && identifier.trim().equalsIgnoreCase(tutorial.getIdentifier()))
				return tutorial;
		}
		return null;
	}

	private Map<String, SLFeedModel> feeds = new LinkedHashMap<String, SLFeedModel>();
	private Map<Integer, SLTemplateModel> templates = new LinkedHashMap<Integer, SLTemplateModel>();

	/** Keyed by feed id; modules name their feed by cacheId. */
	public Map<String, SLFeedModel> getFeeds() {
		return feeds;
	}

	/** Keyed by template id. */
	public Map<Integer, SLTemplateModel> getTemplates() {
		return templates;
	}
}
