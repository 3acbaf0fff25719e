package com.evrorex.ui.framework;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLViewTransitionOption;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One navigation request: the module to show, where to show it, the story or lookup key it is
 * about, extra string values and how the new screen enters the back stack. It travels inside
 * intents under "requestInfo", so a received one holds copies of the module and story.
 */
public class RequestInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Modules module;
    private SLNavigationLocation navLocation = SLNavigationLocation.unknown;
    private SLModuleType overrideModuleType;
    /** -1 means the request carries no story. */
    private int storyPosition = -1;
    private FeedStoryModel story;
    private String keyName;
    private String keyValue;
    private boolean forceRefresh;
    private boolean modal;
    /** 0 keeps the flags of the intent the request is sent with. */
    private int flags;
    private CompactMap<String, String> extras = new CompactMap<String, String>();
    private ArrayList<SLViewTransitionOption> transitionOptions = new ArrayList<SLViewTransitionOption>();

    public RequestInfo() {
    }

    public RequestInfo(Modules module, SLNavigationLocation navLocation) {
        this.module = module;
        setNavLocation(navLocation);
    }

    public RequestInfo(Modules module, SLNavigationLocation navLocation, boolean modal) {
        this(module, navLocation);
        this.modal = modal;
    }

    public RequestInfo(Modules module, SLNavigationLocation navLocation, CompactMap<String, String> extras) {
        this(module, navLocation);
        if (extras != null) {
            this.extras.putAll(extras);
        }
    }

    public RequestInfo(Modules module, SLNavigationLocation navLocation, int storyPosition, FeedStoryModel story) {
        this(module, navLocation);
        this.storyPosition = storyPosition;
        this.story = story;
    }

    public Modules getModule() {
        return module;
    }

    public void setModule(Modules module) {
        this.module = module;
    }

    /**
     * Never null: unknown when nothing was set.
     */
    public SLNavigationLocation getNavLocation() {
        return navLocation;
    }

    public void setNavLocation(SLNavigationLocation navLocation) {
        this.navLocation = navLocation == null ? SLNavigationLocation.unknown : navLocation;
    }

    /**
     * The override type when one is set, else the module's own type (unknown for a missing module
     * or an unknown type name). Never null.
     */
    public SLModuleType getModuleType() {
        if (overrideModuleType != null) {
            return overrideModuleType;
        }
        return ConvertHelper.getModuleType(module);
    }

    public void setOverrideModuleType(SLModuleType overrideModuleType) {
        this.overrideModuleType = overrideModuleType;
    }

    public int getStoryPosition() {
        return storyPosition;
    }

    public FeedStoryModel getStory() {
        return story;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public boolean isModal() {
        return modal;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * The live map of extra values, never null.
     */
    public CompactMap<String, String> getExtras() {
        return extras;
    }

    public void setExtraValue(String key, String value) {
        extras.put(key, value);
    }

    /**
     * The "videoUri" extra, or null.
     */
    public String getVideoUri() {
        return extras.get("videoUri");
    }

    /**
     * Adds the options named in the text, e.g. "pop", "replace" or "pop,replace" (any case,
     * separated by commas, pipes, semicolons or spaces). Unknown names are ignored.
     */
    public void addTransitionOptionsFromString(String options) {
        if (options == null) {
            return;
        }
        for (String name : options.split("[,|; ]+")) {
            for (SLViewTransitionOption option : SLViewTransitionOption.values()) {
                if (option.name().equalsIgnoreCase(name.trim()) && !transitionOptions.contains(option)) {
                    transitionOptions.add(option);
                }
            }
        }
    }

    public boolean containsTransitionOption(SLViewTransitionOption option) {
        return transitionOptions.contains(option);
    }
}
