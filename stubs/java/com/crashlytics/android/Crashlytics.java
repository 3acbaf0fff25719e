// Stand-in for Crashlytics (com.crashlytics.android, not served): the crash reporter kit. Instead of
// sending reports it records what it is given (custom keys and logged exceptions) in memory, where
// tests read them through getKeys() and getLoggedExceptions(), and writes each to the log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new LinkedHashMap<String, String>();
    private static final List<Throwable> loggedExceptions = new ArrayList<Throwable>();

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.i(TAG, "Key " + key + " = " + value);
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "Crashlytics is ignoring a request to log a null exception.");
            return;
        }
        synchronized (loggedExceptions) {
            loggedExceptions.add(throwable);
        }
        Log.w(TAG, "Logged exception: " + throwable, throwable);
    }

    /** The custom keys set so far, in the order first set (a copy). */
    public static Map<String, String> getKeys() {
        synchronized (keys) {
            return new LinkedHashMap<String, String>(keys);
        }
    }

    /** The exceptions logged so far, oldest first (a copy). */
    public static List<Throwable> getLoggedExceptions() {
        synchronized (loggedExceptions) {
            return new ArrayList<Throwable>(loggedExceptions);
        }
    }
}
