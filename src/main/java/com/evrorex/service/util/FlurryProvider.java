package com.evrorex.service.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's analytics to Flurry through FlurryAgent. Views and downloads are events named
 * after them with their params; other events are named "category:action", with the label and
 * value added to the params. Flurry works out screen size, country and city itself, so those
 * values are not passed on.
 */
public class FlurryProvider implements AnalyticsProvider {
    private static final String LABEL = "Label";
    private static final String VALUE = "Value";
    private static final String ASSET = "Asset";
    private static final String DOWNLOAD = "Download";

    private final String apiKey;
    private boolean initialized;

    public FlurryProvider(String apiKey, Context context) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    @Override
    public void startSession(Context context) {
        if (!initialized) {
            FlurryAgent.init(context.getApplicationContext(), apiKey);
            initialized = true;
        }
        FlurryAgent.onStartSession(context);
    }

    @Override
    public void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    @Override
    public void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    @Override
    public void setDeviceMetrics(int width, int height) {
        // Flurry reads the screen size itself.
    }

    /**
     * Text that is not a number leaves the location unset.
     */
    @Override
    public void setUserCoordinates(String latitude, String longitude) {
        try {
            FlurryAgent.setLocation(Float.parseFloat(latitude), Float.parseFloat(longitude));
        } catch (NumberFormatException e) {
            // no location
        }
    }

    @Override
    public void setUserCountry(String country) {
        // Flurry locates the user itself.
    }

    @Override
    public void setUserCity(String city) {
        // Flurry locates the user itself.
    }

    @Override
    public void logDetailViewEvent(Context context, String eventName, Map<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
    }

    @Override
    public void logModuleViewEvent(Context context, String eventName, Map<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
    }

    @Override
    public void logDownload(Context context, String assetName, Map<String, String> params) {
        Map<String, String> eventParams = new HashMap<String, String>(params);
        eventParams.put(ASSET, assetName);
        FlurryAgent.logEvent(DOWNLOAD, eventParams);
    }

    @Override
    public void logEvent(Context context, String category, String action, String label, Integer value, Map<String, String> params) {
        Map<String, String> eventParams = new HashMap<String, String>(params);
        if (label != null) {
            eventParams.put(LABEL, label);
        }
        if (value != null) {
            eventParams.put(VALUE, value.toString());
        }
        FlurryAgent.logEvent(category + ":" + action, eventParams);
    }

    @Override
    public void logPageViewedEvent() {
        FlurryAgent.onPageView();
    }
}
