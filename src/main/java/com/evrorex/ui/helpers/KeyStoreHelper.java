package com.evrorex.ui.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrorex.ui.framework.Session;

/**
 * Keeps small secrets (last login values, provider credentials) by key. The Android KeyStore is not
 * available on every host the app runs on (not on the JVM test host), so the values are kept in a
 * private preferences file of their own.
 */
public class KeyStoreHelper {

    private static final String STORE_NAME = "KeyStoreHelper";

    private static KeyStoreHelper instance = new KeyStoreHelper();

    private KeyStoreHelper() {
    }

    public static KeyStoreHelper getInstance() {
        return instance;
    }

    public void setValue(String key, String value) {
        getStore().edit().putString(key, value).apply();
    }

    /**
     * The stored value, or null when nothing is stored under the key.
     */
    public String getValue(String key) {
        return getStore().getString(key, null);
    }

    public void clearValue(String key) {
        getStore().edit().remove(key).apply();
    }

    private SharedPreferences getStore() {
        return Session.getInstance().getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }
}
