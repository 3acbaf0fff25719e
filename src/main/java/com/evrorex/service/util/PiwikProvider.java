package com.evrorex.service.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Response;

/**
 * Sends the app's analytics to a Piwik (Matomo) server through its HTTP tracking API: a GET on
 * the configured tracking URL (e.g. http://host/piwik.php) with idsite, rec=1, the visitor id and
 * the token_auth from the configuration. Module and detail views become page views of
 * http://&lt;package&gt;/&lt;Path&gt;, events carry e_c/e_a/e_n/e_v, downloads download=&lt;url&gt;, and
 * page-viewed notices and the session's end send a heartbeat (ping=1). The event's params go as
 * page custom variables (cvar); user id, screen size and location as uid, res, lat/long, country,
 * city. Hits leave in order from one background thread; a failed hit is logged and dropped.
 */
public class PiwikProvider implements AnalyticsProvider {
    private static final String TAG = "PiwikProvider";
    private static final String PREFERENCES = "piwik";
    private static final String VISITOR_ID = "visitor_id";
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // A daemon, so pending hits never keep the process alive.
            Thread thread = new Thread(runnable, "piwik-sender");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Random RANDOM = new SecureRandom();

    private final int siteId;
    private final String apiKey;
    private final String apiUrl;
    private final String baseUrl;
    private final String visitorId;

    private String userId;
    private String resolution;
    private String latitude;
    private String longitude;
    private String country;
    private String city;
    private boolean newVisit;
    private String lastUrl;

    public PiwikProvider(int siteId, String apiKey, String apiUrl, Context context) {
        this.siteId = siteId;
        this.apiKey = apiKey;
        this.apiUrl = apiUrl;
        this.baseUrl = "http://" + (context != null ? context.getPackageName() : "app") + "/";
        this.visitorId = loadVisitorId(context);
        this.lastUrl = baseUrl;
    }

    public String getPiwikUrl() {
        return apiUrl;
    }

    public int getSiteId() {
        return siteId;
    }

    /**
     * The next hit opens a new visit.
     */
    @Override
    public synchronized void startSession(Context context) {
        newVisit = true;
    }

    /**
     * A heartbeat, so the time spent on the last screen counts in the visit; Piwik closes the
     * visit itself after a time without hits.
     */
    @Override
    public void endSession(Context context) {
        send(hit(lastUrl, null, "ping", "1"));
    }

    @Override
    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public synchronized void setDeviceMetrics(int width, int height) {
        this.resolution = width + "x" + height;
    }

    @Override
    public synchronized void setUserCoordinates(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public synchronized void setUserCountry(String country) {
        this.country = country == null ? null : country.toLowerCase();
    }

    @Override
    public synchronized void setUserCity(String city) {
        this.city = city;
    }

    @Override
    public void logDetailViewEvent(Context context, String eventName, Map<String, String> params) {
        logPageView(eventName, params);
    }

    @Override
    public void logModuleViewEvent(Context context, String eventName, Map<String, String> params) {
        logPageView(eventName, params);
    }

    /**
     * An asset given as a name rather than a URL is reported under the app's own address.
     */
    @Override
    public void logDownload(Context context, String assetName, Map<String, String> params) {
        String url = assetName.contains("://") ? assetName : baseUrl + "download/" + assetName;
        send(hit(url, params, "download", url));
    }

    @Override
    public void logEvent(Context context, String category, String action, String label, Integer value, Map<String, String> params) {
        Map<String, String> hit = hit(lastUrl, params, "e_c", category);
        hit.put("e_a", action);
        if (label != null) {
            hit.put("e_n", label);
        }
        if (value != null) {
            hit.put("e_v", value.toString());
        }
        send(hit);
    }

    @Override
    public void logPageViewedEvent() {
        send(hit(lastUrl, null, "ping", "1"));
    }

    /**
     * The page is the event's Path (locale/module[/item]/universeId); its action name is the
     * path too, so Piwik groups the views by locale and module.
     */
    private void logPageView(String eventName, Map<String, String> params) {
        String path = params.get(AnalyticsHelper.AnalyticParameterName.Path);
        if (ConvertHelper.isEmpty(path)) {
            path = eventName;
        }
        String url = baseUrl + path;
        synchronized (this) {
            lastUrl = url;
        }
        send(hit(url, params, "action_name", path));
    }

    /**
     * The parameters every hit carries, then the hit's own first parameter.
     */
    private synchronized Map<String, String> hit(String url, Map<String, String> params, String name, String value) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("idsite", Integer.toString(siteId));
        hit.put("rec", "1");
        hit.put("apiv", "1");
        hit.put("send_image", "0");
        hit.put("_id", visitorId);
        hit.put("rand", Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE)));
        hit.put("url", url);
        if (newVisit) {
            hit.put("new_visit", "1");
            newVisit = false;
        }
        putIfSet(hit, "uid", userId);
        putIfSet(hit, "res", resolution);
        if (params != null && !ConvertHelper.isEmpty(params.get(AnalyticsHelper.AnalyticParameterName.Locale))) {
            hit.put("lang", params.get(AnalyticsHelper.AnalyticParameterName.Locale).replace('_', '-'));
        }
        putIfSet(hit, "token_auth", apiKey);
        putIfSet(hit, "lat", latitude);
        putIfSet(hit, "long", longitude);
        putIfSet(hit, "country", country);
        putIfSet(hit, "city", city);
        if (params != null && params.size() > 0) {
            hit.put("cvar", customVariables(params));
        }
        hit.put(name, value);
        return hit;
    }

    private static void putIfSet(Map<String, String> hit, String name, String value) {
        if (value != null && value.length() > 0) {
            hit.put(name, value);
        }
    }

    /**
     * {"1":["Locale","en_US"],"2":[...]} in the params' name order; null values are left out.
     */
    private static String customVariables(Map<String, String> params) {
        Map<String, String[]> variables = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
            if (param.getValue() != null) {
                variables.put(Integer.toString(variables.size() + 1), new String[] { param.getKey(), param.getValue() });
            }
        }
        try {
            return ParserHelper.getObjectMapper().writeValueAsString(variables);
        } catch (JsonProcessingException e) {
            Log.e(TAG, e.getMessage(), e);
            return "{}";
        }
    }

    private void send(Map<String, String> hit) {
        if (ConvertHelper.isEmpty(apiUrl)) {
            return;
        }
        final CompactMap<String, String> query = new CompactMap<String, String>();
        for (Map.Entry<String, String> param : hit.entrySet()) {
            if (param.getValue() != null) {
                query.put(param.getKey(), param.getValue());
            }
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    response = HttpClientHelper.getInstance().getDataResponse(apiUrl, query);
                    if (response == null || !response.isSuccessful()) {
                        Log.e(TAG, "Piwik hit not accepted by " + apiUrl
                                + (response == null ? "" : ": " + response.code()));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Piwik hit not sent to " + apiUrl + ": " + e.getMessage(), e);
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            }
        });
    }

    /**
     * 16 hex digits, kept in the app's preferences so the device stays one visitor.
     */
    private static String loadVisitorId(Context context) {
        SharedPreferences preferences = context != null
                ? context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
        String id = preferences != null ? preferences.getString(VISITOR_ID, null) : null;
        if (id == null || id.length() != 16) {
            id = String.format("%016x", RANDOM.nextLong());
            if (preferences != null) {
                preferences.edit().putString(VISITOR_ID, id).apply();
            }
        }
        return id;
    }
}
