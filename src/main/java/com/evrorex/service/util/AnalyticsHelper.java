/*
 * Sends analytics to a registry of providers, keyed so that each Piwik site or Flurry key is
 * registered once. Callers register providers with putProvider, then call startSession, the log
 * methods and endSession. Each of these loops over the shared static map and passes the same data
 * to every provider. Starting or ending a session also pushes the user id, location and screen
 * size. The public log methods that send a parameter map first fill it through
 * setSessionParameters with locale, version, revision and app code. View events then add module
 * and item values and a path built by getUniverseId, getSlugString and getPath.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsHelper {

    /**
     * Shared-preferences key that setUserId reads first for the analytics user id.
     */
    public static final String USER_ID = "analytic_user_id";

	/**
	 * Created in the static block and keyed by Piwik URL plus site id, or by "flurry_" plus the
	 * API key. Every session and log method iterates its values, and a HashMap keeps no fixed
	 * order, so providers are called in no set sequence.
	 */
	private static HashMap<String, AnalyticsProvider> providers;

    /**
     * Adds a Piwik or Flurry provider only if no provider with the same key is present. Returns
     * true only when it was added; a duplicate key or any other provider type returns false and
     * leaves the map unchanged. Example: Piwik URL "stats" and site id "3" give the key "stats3".
     */
    public static boolean putProvider(AnalyticsProvider provider)
    {
        boolean result = true;
        if(provider instanceof PiwikProvider)
        {
            PiwikProvider piwikProvider  = (PiwikProvider) provider;
            String key = piwikProvider.getPiwikUrl() + piwikProvider.getSiteId();

            if(!providers.containsKey(key))
            {
                providers.put(key, provider);
                return result;
            }
        }
        else if(provider instanceof FlurryProvider)
        {
            FlurryProvider flurryProvider = (FlurryProvider) provider;
            String key = "flurry_" + flurryProvider.getApiKey();
            if(!providers.containsKey(key))
            {
                providers.put(key,provider);
                return result;
            }
        }
        return false;
    }

    /**
     * A module-level universe id is the web id unchanged; detail views use the two-argument form.
     */
    public static String getUniverseId(String webId) {
        return webId;
    }

    /**
     * Example: web id "12" and item id "ab" give "12-ab".
     */
    public static String getUniverseId(String webId, String itemId) {
        return webId + "-" + itemId;
    }

    public static String getSlugString(String value) {
        return ConvertHelper.slugString(value);
    }

    public static String getItemIdString(String value) {
        // Same slug as getSlugString with every hyphen removed, so the item part of a universe id
        // adds no hyphens of its own.
        return ConvertHelper.slugString(value).replace("-", "");
    }

    /**
     * A null or empty locale falls back to en_US. Example: universe id "12-ab", path "news/story"
     * and a null locale give "en_US/news/story/12-ab".
     */
    public static String getPath(String universeId, String path, String locale) {
        if (locale == null || locale.length() < 1) locale = "en_US";
        return locale + "/" + path + "/" +  universeId;
    }

	/**
	 * The string values, not the field names, are the keys that providers receive in the parameter
	 * maps.
	 */
	public final static class AnalyticParameterName {
		public final static String UserId = "UserId";
		public final static String FeedTitle = "Feed Title";
		public final static String FeedId = "FeedId";
		public final static String ModuleTitle = "Module Title";
		public final static String ModuleId = "ModuleId";
        public final static String PreviousModule = "Previous Module";
		public final static String ItemTitle = "Item Title";
        public final static String ContentTypeId = "ContentTypeId";
		public final static String ItemId = "ItemId";
		public final static String AppCode = "App Code";
        public final static String Path = "Path";
        public final static String UniverseId = "UniverseId";
        public final static String WebId = "WebId";
        public final static String TutorialId = "Tutorial Id";
        public final static String TutorialSlideIndex = "Tutorial Slide Index";
        public final static String TutorialSlideTitle = "Tutorial Slide Title";
        public final static String SurveyTitle = "Survey Title";
        public final static String AdAction = "Action";
        public final static String AdProvider = "Provider";
        public final static String AdProviderId = "ProviderId";
        public final static String AdZone = "Zone";
        public final static String AdTitle = "Ad Title";
        public final static String Deeplink = "Deeplink";
        public final static String Locale = "Locale";
        public final static String Version = "Version";
        public final static String Revision = "Revision";
	}

	/**
	 * Event names passed to providers for module and detail view events.
	 */
	public static class AnalyticEventName {
        public final static String ModuleViewed = "Module Viewed";
        public final static String DetailViewed = "Detail Viewed";
	}

	/**
	 * Category strings that callers pass to logEvent.
	 */
	public static class AnalyticEventCategory {
		public final static String Ad = "Ad";
		public final static String Action = "Action";
		public final static String User = "User";
		public final static String App = "App";
		public final static String Document = "Document";
		public final static String Share = "Share";
		public final static String Email = "Email";
		public final static String Form = "Form";
		public final static String Calendar = "Calendar";
		public final static String Image = "Image";
		public final static String Map = "Map";
		public final static String Browser = "Browser";
		public final static String Tutorial = "Tutorial";
		public final static String Survey = "Survey";
		public final static String Poll = "Poll";
        public final static String Camera = "Camera";
	}

	/**
	 * Action strings that callers pass to logEvent.
	 */
	public static class AnalyticEventAction {
		public final static String Login = "Login";
		public final static String Logout = "Logout";
		public final static String Forgot = "Forgot";
		public final static String Register = "Register";
		public final static String Printed = "Printed";
		public final static String Initiated = "Initiated";
		public final static String Saved = "Saved";
		public final static String Click = "Click";
		public final static String Opened = "Opened";
		public final static String Cancelled = "Cancelled";
		public final static String Completed = "Completed";
		public final static String Installed = "Installed";
		public final static String Updated = "Updated";
		public final static String DeepLinked = "DeepLinked";
		public final static String Impression = "Impression";
		public final static String Index = "Index";
        public final static String Closed = "Closed";
	}

	static {
        // Runs once, when the class is first used and before any static method, so providers is
        // never null inside those methods. Flurry keeps a session going across a pause of up to 60
        // seconds (60*1000 ms).
        FlurryAgent.setContinueSessionMillis(60*1000L);
        providers = new HashMap<String, AnalyticsProvider>();
	}

	/**
	 * Providers are started before the user id, location and metrics are pushed, so those values
	 * go into the session that has just begun.
	 */
	public static void startSession(Context context) {
        for(AnalyticsProvider analyticsProvider : providers.values()) {
            analyticsProvider.startSession(context);
        }

        setUserId();
        setUserLocation(context);
        setDeviceMetrics(context);
	}

	/**
	 * This is the reverse order of startSession: the latest user id, location and metrics are
	 * pushed while the sessions are still open, and only then does each provider end its session.
	 */
	public static void endSession(Context context) {
        setUserId();
        setUserLocation(context);
        setDeviceMetrics(context);

        for(AnalyticsProvider analyticsProvider : providers.values()) {
            analyticsProvider.endSession(context);
        }
	}

	public static void setUserId() {
        // The analytics id preference takes precedence; user_name is read only when that id is
        // null or blank.
        String analyticsUserId = IOHelper.getSharedPreferences(USER_ID, "");
        if(analyticsUserId == null || analyticsUserId.trim().length() == 0) {
            analyticsUserId = IOHelper.getSharedPreferences("user_name", "");
        }

        // If both preferences are blank, no provider is called and each keeps whatever id it had
        // before.
        if(analyticsUserId != null && analyticsUserId.trim().length() > 0) {
            for (AnalyticsProvider analyticsProvider : providers.values()) {
                analyticsProvider.setUserId(analyticsUserId);
            }
        }
	}

	public static void setDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // With a null window manager the update is skipped entirely; otherwise the default
        // display's width and height in pixels are sent.
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);

            for (AnalyticsProvider analyticsProvider : providers.values()) {
                analyticsProvider.setDeviceMetrics(metrics.widthPixels, metrics.heightPixels);
            }
        }
	}

	public static void setUserLocation(Context context) {
        // With no known location nothing is sent at all, not even an empty country or city.
        Location location = LocationHelper.getInstance().getLocation();
        if(location != null) {
            Geocoder geocoder = new Geocoder(context);

            // Coordinates are sent as Double.toString decimal strings, for example "52.5".
            String latitude = Double.toString(location.getLatitude());
            String longitude = Double.toString(location.getLongitude());
            String country = null;
            String city = null;

            try {
                // Each lookup asks for at most one address and uses only the first; an IOException
                // from the geocoder leaves that value null.
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if(addressList != null && addressList.size() > 0) {
                    country = addressList.get(0).getCountryCode();
                }
            } catch (IOException e) {
                //Do nothing.
            }

            try {
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if(addressList != null && addressList.size() > 0) {
                    city = addressList.get(0).getSubAdminArea();
                }
            } catch (IOException e) {
                //Do nothing.
            }

            // Coordinates always go to every provider, while country and city go only when a
            // lookup produced them.
            for (AnalyticsProvider analyticsProvider : providers.values()) {
                analyticsProvider.setUserCoordinates(latitude, longitude);
                if (country != null) {
                    analyticsProvider.setUserCountry(country);
                }
                if (city != null) {
                    analyticsProvider.setUserCity(city);
                }
            }
        }
	}

    /**
     * Fills the caller's map in place and overwrites any existing Locale, Version, Revision or App
     * Code entries. It reads the settings from the Session config, so the session configuration
     * must already be loaded.
     */
    public static void setSessionParameters(Map<String, String> eventParams) {
        eventParams.put(AnalyticParameterName.Locale, Session.getInstance().getLocale());
        eventParams.put(AnalyticParameterName.Version, ConfigService.getAppVersion());
        eventParams.put(AnalyticParameterName.Revision, ConfigService.getSvnVer());
        eventParams.put(AnalyticParameterName.AppCode, Session.getInstance().getConfig().getSettings().getAppCode());
    }

	/**
	 * Returns a map that holds only the module tab title and story title, and each of them only
	 * when it is not empty.
	 */
	private static Map<String, String> getModuleStory(Context context, Modules module, FeedStoryModel storyModel) {
        Map<String, String> eventParams = new HashMap<String, String>();

        if(!ConvertHelper.isEmpty(module.getTabTitle())) {
            eventParams.put(AnalyticsHelper.AnalyticParameterName.ModuleTitle, module.getTabTitle());
        }
        if(!ConvertHelper.isEmpty(storyModel.getTitle())) {
            eventParams.put(AnalyticsHelper.AnalyticParameterName.ItemTitle, storyModel.getTitle());
        }

		return eventParams;
	}

	/**
	 * Copies the ad keys action, provider, providerId, zone and title under their display names.
	 * Keys must match exactly, and absent keys are left out. Example: {"zone":"top"} yields
	 * {"Zone":"top"}.
	 */
	private static HashMap<String, String> getAdValues(Context context, Map<String, String> adValueMap) {
        HashMap<String, String> eventParams = new HashMap<String, String>();
        if(adValueMap.containsKey("action")) {
            eventParams.put(AnalyticsHelper.AnalyticParameterName.AdAction, adValueMap.get("action"));
        }
        if(adValueMap.containsKey("provider")) {
            eventParams.put(AnalyticsHelper.AnalyticParameterName.AdProvider, adValueMap.get("provider"));
        }
        if(adValueMap.containsKey("providerId")) {
            eventParams.put(AnalyticsHelper.AnalyticParameterName.AdProviderId, adValueMap.get("providerId"));
        }
        if(adValueMap.containsKey("zone")) {
            eventParams.put(AnalyticsHelper.AnalyticParameterName.AdZone, adValueMap.get("zone"));
        }
        if(adValueMap.containsKey("title")) {
            eventParams.put(AnalyticsHelper.AnalyticParameterName.AdTitle, adValueMap.get("title"));
        }
        return eventParams;
	}

    /**
     * A null story logs nothing, and module is read without a check, so it must be non-null. Feed
     * title, item title, module title and the slugged item id must all be non-blank, or no
     * provider is called.
     */
    public static void logDetailViewEvent(Context context, Modules module, FeedStoryModel storyModel) {
        if(storyModel != null) {
            String feedTitle = module.getFeedTitle();
            String title = storyModel.getTitle();
            String moduleTitle = module.getTabTitle();
            // This hyphen-free slug is used only inside the universe id.
            String itemId = getItemIdString(storyModel.getIdentifier());

            if(!ConvertHelper.isEmpty(feedTitle) && feedTitle.trim().length() >= 1 &&
                    !ConvertHelper.isEmpty(title) && title.trim().length() >= 1 &&
                    !ConvertHelper.isEmpty(moduleTitle) && moduleTitle.trim().length() >= 1 &&
                    !ConvertHelper.isEmpty(itemId) && itemId.trim().length() >= 1) {

                Map<String, String> eventParams = new HashMap<String, String>();
                setSessionParameters(eventParams);

                String modulePath = module.getModulePath();
                String itemPath = getSlugString(title);
                String universeId = getUniverseId(module.getWebId(), itemId);
                // The path joins locale, module path, slugged title and universe id. Example:
                // locale en_US, module path "news", a title that slugs to "big-day", web id "12"
                // and item id "ab" give "en_US/news/big-day/12-ab".
                String eventPath = getPath(universeId, modulePath  + "/" + itemPath, Session.getInstance().getLocale());

                eventParams.put(AnalyticsHelper.AnalyticParameterName.FeedTitle, feedTitle);
                eventParams.put(AnalyticsHelper.AnalyticParameterName.ItemTitle, title);
                eventParams.put(AnalyticsHelper.AnalyticParameterName.ModuleTitle, moduleTitle);
                eventParams.put(AnalyticsHelper.AnalyticParameterName.UniverseId, universeId);
                eventParams.put(AnalyticsHelper.AnalyticParameterName.WebId, module.getWebId());
                eventParams.put(AnalyticsHelper.AnalyticParameterName.ModuleId, module.getModuleGuid());
                eventParams.put(AnalyticsHelper.AnalyticParameterName.FeedId, storyModel.getFeedId());
                // ItemId carries the raw identifier, while UniverseId carries the slugged,
                // hyphen-free form.
                eventParams.put(AnalyticsHelper.AnalyticParameterName.ItemId, storyModel.getIdentifier());
                eventParams.put(AnalyticsHelper.AnalyticParameterName.ContentTypeId, storyModel.getContentType());
                eventParams.put(AnalyticsHelper.AnalyticParameterName.Path, eventPath);

                for(AnalyticsProvider analyticsProvider : providers.values()) {
                    analyticsProvider.logDetailViewEvent(context, AnalyticEventName.DetailViewed, eventParams);
                }
            }
        }
    }

    public static void logDownload(Context context, String assetName) {
        // Null or empty asset names are dropped; the asset name goes to providers as its own
        // argument, not as a map entry.
        if(assetName != null && assetName.length() >= 1) {
            Map<String, String> eventParams = new HashMap<String, String>();
            setSessionParameters(eventParams);

            for(AnalyticsProvider analyticsProvider : providers.values()) {
                analyticsProvider.logDownload(context, assetName, eventParams);
            }
        }
    }

	/**
	 * A null module logs nothing. Only a non-blank tab title is required; an empty feed title is
	 * simply left out of the map.
	 */
	public static void logModuledViewEvent(Context context, Modules module) {
        if(module != null) {
            String moduleTitle = module.getTabTitle();
            String feedTitle = module.getFeedTitle();

            if(!ConvertHelper.isEmpty(moduleTitle) && moduleTitle.trim().length() >= 1) {
                Map<String, String> eventParams = new HashMap<String, String>();
                setSessionParameters(eventParams);

                String modulePath = module.getModulePath();
                String universeId = getUniverseId(module.getWebId());
                // Uses the one-argument universe id, so the path ends in the bare web id, for
                // example "en_US/news/12".
                String eventPath = getPath(universeId, modulePath, Session.getInstance().getLocale());

                if(!ConvertHelper.isEmpty(feedTitle)) {
                    eventParams.put(AnalyticsHelper.AnalyticParameterName.FeedTitle, feedTitle);
                }
                eventParams.put(AnalyticsHelper.AnalyticParameterName.ModuleTitle, moduleTitle);
                eventParams.put(AnalyticsHelper.AnalyticParameterName.ModuleId, module.getModuleGuid());
                eventParams.put(AnalyticsHelper.AnalyticParameterName.WebId, module.getWebId());
                eventParams.put(AnalyticsHelper.AnalyticParameterName.UniverseId, universeId);
                eventParams.put(AnalyticsHelper.AnalyticParameterName.Path, eventPath);

                for(AnalyticsProvider analyticsProvider : providers.values()) {
                    analyticsProvider.logModuleViewEvent(context, AnalyticEventName.ModuleViewed, eventParams);
                }
            }
        }
	}

	/**
	 * Label and value are passed as null.
	 */
	public static void logEvent(Context context, String category, String action) {
		logEvent(context, category, action, null, null);
	}

	public static void logEvent(Context context, String category, String action, String label) {
		logEvent(context, category, action, label, null);
	}

	/**
	 * Category, action, label and value reach providers as separate arguments; the map holds only
	 * the session parameters.
	 */
	public static void logEvent(Context context, String category, String action, String label, Integer value) {
        Map<String, String> eventParams = new HashMap<String, String>();
        setSessionParameters(eventParams);

        for(AnalyticsProvider analyticsProvider : providers.values()) {
            analyticsProvider.logEvent(context, category, action, label, value, eventParams);
        }
	}

    /**
     * Sends a page-view call with no parameters to every registered provider.
     */
    public static void pageViewEvent(BaseActivity context) {
        for(AnalyticsProvider analyticsProvider : providers.values()) {
            analyticsProvider.logPageViewedEvent();
        }
    }
}
