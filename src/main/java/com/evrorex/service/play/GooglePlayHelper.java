package com.evrorex.service.play;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Google Play services for push registration: whether they can be used on this device, and the
 * push registration id kept in the app's preferences.
 */
public class GooglePlayHelper {
    private static final String TAG = "GooglePlayHelper";
    private static final String PROPERTY_REG_ID = "gcm_registration_id";
    private static final String PROPERTY_APP_VERSION = "gcm_app_version";

    private static final GooglePlayHelper instance = new GooglePlayHelper();

    private GooglePlayHelper() {
    }

    public static GooglePlayHelper getInstance() {
        return instance;
    }

    /**
     * True when Google Play services are installed, current and genuine. Otherwise the reason is
     * logged and push registration is skipped; the user is not prompted, since this runs in the
     * background on every config load.
     */
    public boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result;
        try {
            result = availability.isGooglePlayServicesAvailable(activity);
        } catch (RuntimeException e) {
            // e.g. the manifest lacks the com.google.android.gms.version meta-data
            Log.e(TAG, "Cannot check Google Play services: " + e.getMessage(), e);
            return false;
        }
        if (result != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play services not usable: " + availability.getErrorString(result));
            return false;
        }
        return true;
    }

    /**
     * The kept registration id, or "" when there is none or it was kept by another version of the
     * app (an update must register again).
     */
    public String getRegistrationId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = preferences.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            return "";
        }
        if (!String.valueOf(getAppVersion(context)).equals(preferences.getString(PROPERTY_APP_VERSION, ""))) {
            Log.i(TAG, "App version changed; the registration id must be renewed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Keeps the registration id together with the app version it was obtained for.
     */
    public void storeRegistrationId(Context context, String registrationId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PROPERTY_REG_ID, registrationId)
                .putString(PROPERTY_APP_VERSION, String.valueOf(getAppVersion(context)))
                .commit();
    }

    /**
     * Called on every pause. The app adds no Google API, and a GoogleApiClient cannot be built
     * without one, so no client is ever connected and there is no connection to drop.
     */
    public void disconnect() {
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Own package not found: " + e.getMessage(), e);
            return 0;
        }
    }
}
