package com.evrorex.service.util;

import android.content.Context;

import java.util.Map;

/**
 * One analytics service (Piwik, Flurry) that AnalyticsHelper fans every call out to. The params
 * maps carry the session parameters (Locale, Version, Revision, App Code) and the event's own
 * values, keyed by AnalyticsHelper.AnalyticParameterName.
 */
public interface AnalyticsProvider {

    void startSession(Context context);

    void endSession(Context context);

    void setUserId(String userId);

    /** Screen size in pixels. */
    void setDeviceMetrics(int width, int height);

    /** Latitude and longitude as decimal text. */
    void setUserCoordinates(String latitude, String longitude);

    /** Two-letter country code. */
    void setUserCountry(String country);

    void setUserCity(String city);

    void logDetailViewEvent(Context context, String eventName, Map<String, String> params);

    void logModuleViewEvent(Context context, String eventName, Map<String, String> params);

    void logDownload(Context context, String assetName, Map<String, String> params);

    /** Label and value may be null. */
    void logEvent(Context context, String category, String action, String label, Integer value, Map<String, String> params);

    /** A screen was shown; it carries no data of its own. */
    void logPageViewedEvent();
}
