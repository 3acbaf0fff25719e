/*
 * Most fields are plain getter and setter pairs on one shared instance. The module lookups are the
 * exception: setConfig fills them by walking the configuration's module tree depth-first, so all
 * three maps and each module's parent link point at the same Modules objects. The getModuleBy
 * methods and getFeedFilters read those maps, so they reflect only the most recent setConfig call.
 * Only setConfig and getFeedFilters are synchronized on the instance; the lookup feed maps carry
 * their own synchronization.
 */
package com.evrorex.ui.framework;

import android.content.Context;

import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.config.transfer.Modules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state: the application context, the loaded configuration and localization, the
 * module lookups built from it, the current module and the load flags the splash waits on.
 * Usable from the Application constructor: nothing here touches preferences or files.
 */
public class Session {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final Session instance = new Session();

    private Context applicationContext;
    private Config config = new Config();
    private Localization localization;
    private String appId;
    private boolean ps2App;
    private boolean configAlreadyLoaded;
    private boolean packagesLoaded;
    private boolean errorLoadingConfig;
    private boolean assetsAlreadyLoaded;
    private boolean imagesAlreadyLoaded;
    private boolean loggedId;
    private String pushRegId;
    /**
     * Starts at class-load time; keepAlive moves it forward.
     */
    private long lastActivity = System.currentTimeMillis();
    private Modules currentModule;
    /**
     * These three maps are final and are only cleared and refilled by setConfig, so a map handed
     * out by getModulesByRouteId stays the same object but its content changes with each new
     * configuration.
     */
    private final Map<String, Modules> modulesByRouteId = new HashMap<String, Modules>();
    private final Map<Integer, Modules> modulesById = new HashMap<Integer, Modules>();
    private final Map<String, Modules> modulesByWebId = new HashMap<String, Modules>();

    private Session() {
    }

    public static Session getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Never null: before anything is loaded this is an empty Config with default Settings.
     */
    public Config getConfig() {
        return config;
    }

    /**
     * Takes a parsed configuration: links each module to its parent and rebuilds the route, id and
     * web id lookups over the whole module tree.
     */
    public synchronized void setConfig(Config config) {
        // A null argument installs an empty Config, which keeps the never-null rule of getConfig.
        this.config = config == null ? new Config() : config;
        // Clearing first drops modules that are absent from the new configuration; without it,
        // lookups could still return modules of the old tree.
        modulesByRouteId.clear();
        modulesById.clear();
        modulesByWebId.clear();
        // Top-level modules get a null parent.
        index(this.config.getModules(), null);
    }

    private void index(List<Modules> modules, Modules parent) {
        if (modules == null)
            return;
        for (Modules module : modules) {
            module.setParent(parent);
            // Modules without a route id or web id are left out of those maps but are still
            // indexed by id. On a duplicate key the module visited later wins: a submodule sharing
            // its parent's route id replaces the parent, because children are indexed after their
            // parent.
            if (module.getRouteId() != null)
                modulesByRouteId.put(module.getRouteId(), module);
            if (module.getWebId() != null)
                modulesByWebId.put(module.getWebId(), module);
            modulesById.put(module.getModuleId(), module);
            // Recursion is depth-first, so nesting is limited only by the stack.
            index(module.getSubModules(), module);
        }
    }

    public Localization getLocalization() {
        return localization;
    }

    public void setLocalization(Localization localization) {
        this.localization = localization;
    }

    /**
     * The culture of the loaded localization, else the device's.
     */
    public String getLocale() {
        // Falls back when no localization is loaded or it has no culture; Locale.toString gives a
        // form such as "en_US".
        if (localization != null && localization.getCulture() != null)
            return localization.getCulture();
        return java.util.Locale.getDefault().toString();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isPs2App() {
        return ps2App;
    }

    public void setPs2App(boolean ps2App) {
        this.ps2App = ps2App;
    }

    public boolean isConfigAlreadyLoaded() {
        return configAlreadyLoaded;
    }

    public void setConfigAlreadyLoaded(boolean configAlreadyLoaded) {
        this.configAlreadyLoaded = configAlreadyLoaded;
    }

    public boolean isPackagesLoaded() {
        return packagesLoaded;
    }

    public void setPackagesLoaded(boolean packagesLoaded) {
        this.packagesLoaded = packagesLoaded;
    }

    public boolean isErrorLoadingConfig() {
        return errorLoadingConfig;
    }

    public void setErrorLoadingConfig(boolean errorLoadingConfig) {
        this.errorLoadingConfig = errorLoadingConfig;
    }

    public void setAssetsAlreadyLoaded(boolean assetsAlreadyLoaded) {
        this.assetsAlreadyLoaded = assetsAlreadyLoaded;
    }

    public void setImagesAlreadyLoaded(Context context, boolean imagesAlreadyLoaded) {
        this.imagesAlreadyLoaded = imagesAlreadyLoaded;
    }

    public boolean isLoggedId() {
        return loggedId;
    }

    public void setLoggedId(boolean loggedId) {
        this.loggedId = loggedId;
    }

    public void setPushRegId(String pushRegId) {
        this.pushRegId = pushRegId;
    }

    /**
     * Marks the session as in use now.
     */
    public void keepAlive() {
        lastActivity = System.currentTimeMillis();
    }

    public Modules getCurrentModule() {
        return currentModule;
    }

    public void setCurrentModule(Modules currentModule) {
        this.currentModule = currentModule;
    }

    public Modules getModuleByRouteId(String routeId) {
        // Null route ids are never stored, so null is answered directly without a lookup.
        return routeId == null ? null : modulesByRouteId.get(routeId);
    }

    public Modules getModuleById(int moduleId) {
        // The id is boxed for the lookup; an unknown id gives null.
        return modulesById.get(moduleId);
    }

    public Modules getModuleByWebId(String webId) {
        return webId == null ? null : modulesByWebId.get(webId);
    }

    public Map<String, Modules> getModulesByRouteId() {
        // Returns the live map, not a copy, so a caller's changes alter lookups until the next
        // setConfig.
        return modulesByRouteId;
    }

    // Feeds and stories: the current module's feed (filtered and unfiltered), the story shown in
    // detail with its position, and the lookup feeds loaded at start by lookup name.
    private com.evrorex.service.config.transfer.FeedInfo feedInfo = new com.evrorex.service.config.transfer.FeedInfo();
    private com.evrorex.service.config.transfer.FeedInfo unfilteredFeedInfo = new com.evrorex.service.config.transfer.FeedInfo();
    private com.evrorex.service.config.transfer.FeedStoryModel currentStory;
    private int storyPosition;
    /**
     * Synchronized maps make single put and get calls atomic, but iterating over them still needs
     * a lock on the map itself.
     */
    private final Map<String, com.evrorex.service.config.transfer.FeedInfo> lookupFeedInfo =
            java.util.Collections.synchronizedMap(new HashMap<String, com.evrorex.service.config.transfer.FeedInfo>());
    private final Map<String, com.evrorex.service.config.transfer.SLFeedModel> lookupFeedModel =
            java.util.Collections.synchronizedMap(new HashMap<String, com.evrorex.service.config.transfer.SLFeedModel>());
    private final Map<String, String> lookupKeyPath = java.util.Collections.synchronizedMap(new HashMap<String, String>());

    public com.evrorex.service.config.transfer.FeedStoryModel getCurrentStory() {
        return currentStory;
    }

    public int getStoryPosition() {
        return storyPosition;
    }

    /**
     * The position and the story are only set here together, so getStoryPosition matches
     * getCurrentStory.
     */
    public void setCurrentStory(int storyPosition, com.evrorex.service.config.transfer.FeedStoryModel currentStory) {
        this.storyPosition = storyPosition;
        this.currentStory = currentStory;
    }

    /** The current module's stories as listed (filtered, sorted, filled). */
    public com.evrorex.service.config.transfer.FeedInfo getFeedInfo() {
        return feedInfo;
    }

    public void setFeedInfo(com.evrorex.service.config.transfer.FeedInfo feedInfo) {
        // Null is replaced by an empty FeedInfo, so getFeedInfo never returns null.
        this.feedInfo = feedInfo == null ? new com.evrorex.service.config.transfer.FeedInfo() : feedInfo;
    }

    /** The current module's feed as loaded, before its filter and sort. */
    public com.evrorex.service.config.transfer.FeedInfo getUnfilteredFeedInfo() {
        return unfilteredFeedInfo;
    }

    public void setUnfilteredFeedInfo(com.evrorex.service.config.transfer.FeedInfo unfilteredFeedInfo) {
        this.unfilteredFeedInfo = unfilteredFeedInfo == null ? new com.evrorex.service.config.transfer.FeedInfo() : unfilteredFeedInfo;
    }

    /** The filters (compiled) of the modules showing the feed; never null. */
    public synchronized java.util.Set<String> getFeedFilters(String feedId) {
        // LinkedHashSet drops duplicates, so two modules sharing one compiled filter on a feed
        // give one entry. Its order follows the HashMap iteration of modulesById, not the module
        // tree.
        java.util.Set<String> filters = new java.util.LinkedHashSet<String>();
        if (feedId == null)
            return filters;
        // Scans every indexed module, nested ones included, because the id map holds the whole
        // tree.
        for (Modules module : modulesById.values()) {
            if (feedId.equals(module.getCacheId())) {
                String filter = module.getCompiledFeedFilter();
                // Blank filters such as "  " are skipped.
                if (filter != null && filter.trim().length() > 0)
                    filters.add(filter);
            }
        }
        return filters;
    }

    /** Lookup feeds loaded at start, by lookup name. */
    public Map<String, com.evrorex.service.config.transfer.FeedInfo> getLookupFeedInfo() {
        // Returns the shared map itself, so lookup feeds added by callers are visible to every
        // later reader.
        return lookupFeedInfo;
    }

    public Map<String, com.evrorex.service.config.transfer.SLFeedModel> getLookupFeedModel() {
        return lookupFeedModel;
    }

    public Map<String, String> getLookupKeyPath() {
        return lookupKeyPath;
    }
}
