/*
 * Describes one node of the configuration's module tree as read from JSON. Children come through
 * subModules, and the parent link is set afterwards through setParent. Besides the feed, template,
 * cache and button settings, it keeps a free genericDictionary. The helpers at the end all read
 * that dictionary: getShellType and the two grid and template tests, getVariableInt and
 * getVariableString, and getCompiledFeedFilter. Some fields also have setters, so loaded modules
 * can be changed in place.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One module of the configuration's module tree: what it shows (moduleType), where its content
 * comes from (feed, template, html) and how it appears in the shell and the tab bar.
 */
public class Modules implements Serializable {

	private static final long serialVersionUID = 1L;

	private int moduleId;
	private String moduleType;
	private String routeId;
	private String webId;
	private String moduleGuid;
	private String modulePath;
	private String tabTitle;
	private String subHeading;
	private String tabIcon;
	private String tabIconActive;
	private String noResultsText;
	/**
	 * A Boolean, so this is null when the JSON leaves it out; unboxing it unchecked would throw.
	 */
	private Boolean isTabBarModule;
	/**
	 * Starts as FALSE, so a module whose JSON omits the key reads as not needing auth.
	 */
	private Boolean requiresAuth = Boolean.FALSE;
	/**
	 * The source for getShellType, getVariableInt, getVariableString and the tag values of
	 * getCompiledFeedFilter.
	 */
	private CompactMap<String, Object> genericDictionary = new CompactMap<String, Object>();
	private CompactMap<String, Object> templateVariables = new CompactMap<String, Object>();
	private List<Modules> subModules = new ArrayList<Modules>();
	private List<String> requiredPackages = new ArrayList<String>();
	private SLStartingViewType startingViewType;
	private int gridSize;
	private String shellCategory;
	private int templateId;
	private int detailTemplateId;
	private String detailFeedId;
	private String cacheId;
	private int cacheTime;
	private String feedUrl;
	private SLFeedFormat feedFormat;
	private String feedElementPath;
	private String feedTitle;
	/**
	 * Raw and may still hold {{name}} tags; getCompiledFeedFilter gives the filled form.
	 */
	private String feedFilter;
	private String feedSorter;
	private boolean feedSortAsc;
	private int taggedFieldId;
	private String contentFormId;
	private String buttonSetId;
	private String localHtml;
	/** Set when the configuration is loaded; not part of the JSON (it would be a cycle). */
	@JsonIgnore
	private transient Modules parent;

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public String getWebId() {
		return webId;
	}

	public String getModuleGuid() {
		return moduleGuid;
	}

	public String getModulePath() {
		return modulePath;
	}

	public String getTabTitle() {
		return tabTitle;
	}

	public String getSubHeading() {
		return subHeading;
	}

	public void setSubHeading(String subHeading) {
		this.subHeading = subHeading;
	}

	public String getTabIcon() {
		return tabIcon;
	}

	public String getTabIconActive() {
		return tabIconActive;
	}

	public String getNoResultsText() {
		return noResultsText;
	}

	public Boolean getIsTabBarModule() {
		return isTabBarModule;
	}

	public Boolean getRequiresAuth() {
		return requiresAuth;
	}

	/**
	 * The live map, so entries a caller puts here show up in the getVariable helpers and the
	 * compiled filter.
	 */
	public CompactMap<String, Object> getGenericDictionary() {
		return genericDictionary;
	}

	public CompactMap<String, Object> getTemplateVariables() {
		return templateVariables;
	}

	/**
	 * The list itself; it is empty for a leaf module unless the JSON sets it to null.
	 */
	public List<Modules> getSubModules() {
		return subModules;
	}

	public List<String> getRequiredPackages() {
		return requiredPackages;
	}

	public SLStartingViewType getStartingViewType() {
		return startingViewType;
	}

	public int getGridSize() {
		return gridSize;
	}

	public String getShellCategory() {
		return shellCategory;
	}

	public void setShellCategory(String shellCategory) {
		this.shellCategory = shellCategory;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public int getDetailTemplateId() {
		return detailTemplateId;
	}

	public String getDetailFeedId() {
		return detailFeedId;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public int getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public SLFeedFormat getFeedFormat() {
		return feedFormat;
	}

	public void setFeedFormat(SLFeedFormat feedFormat) {
		this.feedFormat = feedFormat;
	}

	public String getFeedElementPath() {
		return feedElementPath;
	}

	public String getFeedTitle() {
		return feedTitle;
	}

	public String getFeedFilter() {
		return feedFilter;
	}

	public void setFeedFilter(String feedFilter) {
		this.feedFilter = feedFilter;
	}

	public String getFeedSorter() {
		return feedSorter;
	}

	public boolean isFeedSortAsc() {
		return feedSortAsc;
	}

	public int getTaggedFieldId() {
		return taggedFieldId;
	}

	public void setTaggedFieldId(int taggedFieldId) {
		this.taggedFieldId = taggedFieldId;
	}

	public String getContentFormId() {
		return contentFormId;
	}

	public String getButtonSetId() {
		return buttonSetId;
	}

	public String getLocalHtml() {
		return localHtml;
	}

	/**
	 * Null until setParent is called, and null again after Java deserialization because the field
	 * is transient.
	 */
	public Modules getParent() {
		return parent;
	}

	/**
	 * Links upward only; it does not add this module to the parent's subModules.
	 */
	public void setParent(Modules parent) {
		this.parent = parent;
	}

	/** From the dictionary key shellType; list when absent or unknown. */
	public ShellType getShellType() {
		return ConvertHelper.getShellType(this);
	}

	public boolean isShellGridView() {
		ShellType type = getShellType();
		// True for grid and customgrid alike; every other type, including the list fallback, gives
		// false.
		return type == ShellType.grid || type == ShellType.customgrid;
	}

	public boolean isTemplateShell() {
		// Only templatelist counts; grid and list shells give false.
		return getShellType() == ShellType.templatelist;
	}

	/** A dictionary value as a number, or the default when absent or not a number. */
	public int getVariableInt(String key, int defaultValue) {
		Object value = genericDictionary.get(key);
		// A present value is turned into text first, so strings and numbers from the JSON go
		// through the same stringToInt parse with the same fallback.
		return value == null ? defaultValue : ConvertHelper.stringToInt(value.toString(), defaultValue);
	}

	/** A dictionary value as text, or the default when absent. */
	public String getVariableString(String key, String defaultValue) {
		Object value = genericDictionary.get(key);
		// Any type comes back through toString, so a numeric 5 gives "5"; an empty string is
		// returned as it is, not replaced by the default.
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * The feed filter with its {{name}} tags filled from the module's generic dictionary, e.g.
	 * "data.category == '{{category}}'"; null when there is no filter.
	 */
	@JsonIgnore
	public String getCompiledFeedFilter() {
		// A filter with no {{ skips the template parse; "data.type == 'news'" comes back
		// unchanged.
		if (feedFilter == null || feedFilter.indexOf("{{") < 0) {
			return feedFilter;
		}
		// Tags are filled from genericDictionary only, not from templateVariables; with category
		// set to sports, the example filter becomes "data.category == 'sports'". The result is
		// built anew on each call and never stored back into feedFilter.
		return com.evrorex.service.util.TemplateParser.getInstance().parse(feedFilter, genericDictionary);
	}
}
