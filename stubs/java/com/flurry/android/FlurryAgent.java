// Stand-in for com.flurry.android.FlurryAgent of the Flurry Analytics SDK: the served 12.x lacks the
// static setContinueSessionMillis the app calls, and Flurry's servers can't be reached here. It keeps
// the session state and records every event it is given, page views as events named "PageView" (tests
// read them through getLoggedEvents()), logging each one; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** One event as the app logged it: its name, the parameters, and the user and session it came in. */
    public static final class LoggedEvent {
        private final String name;
        private final Map<String, String> params;
        private final String userId;
        private final boolean inSession;

        LoggedEvent(String name, Map<String, String> params, String userId, boolean inSession) {
            this.name = name;
            this.params = params == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<String, String>(params));
            this.userId = userId;
            this.inSession = inSession;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getParams() {
            return params;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isInSession() {
            return inSession;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static final List<LoggedEvent> events = new ArrayList<LoggedEvent>();
    private static long continueSessionMillis = 10000L;
    private static String apiKey;
    private static String userId;
    private static boolean inSession;

    private FlurryAgent() {
    }

    public static synchronized void setContinueSessionMillis(long millis) {
        continueSessionMillis = millis;
    }

    public static synchronized void init(Context context, String key) {
        apiKey = key;
        Log.i(TAG, "init " + key + ", sessions continue for " + continueSessionMillis + " ms");
    }

    public static synchronized void onStartSession(Context context) {
        if (apiKey == null) {
            Log.w(TAG, "onStartSession before init: ignored");
            return;
        }
        inSession = true;
        Log.i(TAG, "session started");
    }

    public static synchronized void onEndSession(Context context) {
        inSession = false;
        Log.i(TAG, "session ended");
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void setLocation(float latitude, float longitude) {
        Log.i(TAG, "location " + latitude + "," + longitude);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        LoggedEvent event = new LoggedEvent(eventName, parameters, userId, inSession);
        events.add(event);
        Log.i(TAG, "event " + event);
    }

    public static synchronized void onPageView() {
        events.add(new LoggedEvent("PageView", null, userId, inSession));
        Log.i(TAG, "page view");
    }

    /** The events logged so far, oldest first. */
    public static synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<LoggedEvent>(events);
    }

    public static synchronized void clearLoggedEvents() {
        events.clear();
    }
}
