/*
 * Sends a device's push registration to the server and records the outcome. register and
 * unregister each build a DeviceRegistration from the given ids, the app code resource, the
 * package app id and the Build fields, then pass it to post, which turns any failure or empty
 * reply into an IOException. register retries with a doubling, randomized delay and, on success,
 * stores any returned public device id in the Session and sets the shared serverNotified flag;
 * unregister makes a single attempt. Progress and results are broadcast through
 * CommonUtilities.displayMessage.
 */
package com.evrorex;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.ui.framework.Session;

import java.io.IOException;
import java.util.Random;

import org.json.JSONObject;

/**
 * Helper class used to communicate with the push server.
 */
public final class ServerUtilities {

    /**
     * Upper bound on register attempts; the loop stops after the fifth failed post without a final
     * sleep.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base delay before the first retry; a random 0 to 999 ms is added once, then the delay
     * doubles after each sleep.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random RANDOM = new Random();
    /**
     * Static, so it is shared by every caller in the process; register sets it only after a
     * successful post, and setServerNotified lets other code clear it.
     */
    private static boolean serverNotified = false;

    /**
     * Register this account/device pair within the server.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean register(final Context context, String senderId, String regId, String platform) {
        // A null or blank id ends the call at once with false, with no request and no broadcast.
        if (regId == null || regId.trim().length() == 0) return false;

        Log.i(CommonUtilities.TAG, "registering device (regId = " + regId + ")");

        String serverUrl = context.getString(R.string.push_register_url);
        String appCode = Session.getInstance().getApplicationContext().getString(R.string.server_app_id);

        // Example: if nextInt returns 500, the sleeps between attempts are 2500, 5000, 10000 and
        // 20000 ms, four in all, since the fifth failure breaks out before sleeping.
        long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(CommonUtilities.TAG, "Attempt #" + i + " to register");

            try {
                String message = context.getString(R.string.server_registering, i, MAX_ATTEMPTS);
                CommonUtilities.displayMessage(context, message, "");

                DeviceRegistration info = new DeviceRegistration();
                info.setAppCode(appCode);
                info.setAppID(ConfigService.getPackageAppId());
                info.setDeviceName(Build.MODEL);
                info.setDeviceOS(Build.VERSION.RELEASE);
                info.setDeviceType(Build.MANUFACTURER + " " + Build.PRODUCT);
                info.setEnabled(true);
                info.setPackage(Session.getInstance().getApplicationContext().getPackageName());
                info.setPlatform(platform);
                info.setRegistrationID(regId);
                info.setSenderID(senderId);
                info.setSandbox(false);

                // Locale lookup failures are logged and ignored, so registration still goes ahead
                // with the locale left null.
                try {
                    Localization localization = ConfigService.getInstance().getLocalization(context, false, null, null);
                    if (localization != null && localization.getCulture() != null && localization.getCulture().length() > 0) {
                        info.setLocale(localization.getCulture());
                    }
                } catch (Exception e) {
                    Log.d(CommonUtilities.TAG, "Failed to register device locale");
                }

                // post throws IOException on a failed request or empty reply, which skips the
                // success steps below and lands in the retry handler.
                String data = post(serverUrl, info);
                if (data != null && !data.isEmpty()) {
                    // A reply that is not JSON or lacks a non-empty publicDeviceId is ignored; the
                    // attempt still counts as a success.
                    try {
                        JSONObject json = new JSONObject(data);
                        if (json.has("publicDeviceId")) {
                            String publicDeviceId = json.getString("publicDeviceId");
                            if (publicDeviceId != null && !publicDeviceId.isEmpty()) {

                                Session.getInstance().setPushRegId(publicDeviceId);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                serverNotified = true;

                message = context.getString(R.string.server_registered);
                CommonUtilities.displayMessage(context, message, "");
                return true;
            } catch (IOException e) {
                // Retry on any error
                Log.e(CommonUtilities.TAG, "Failed to register on attempt " + i, e);
                // After the last failed attempt the loop exits to broadcast the error message and
                // return false.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(CommonUtilities.TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Log.d(CommonUtilities.TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag that sleep cleared so callers still see the
                    // interruption, then gives up without broadcasting the error message.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

        String message = context.getString(R.string.server_register_error,
                MAX_ATTEMPTS);
        CommonUtilities.displayMessage(context, message, "");

        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    static void unregister(final Context context, String senderId, String regId, String platform) {
        // Unlike register, this makes one attempt with no retry, sends regId as given, and reports
        // the outcome only by broadcast.
        Log.i(CommonUtilities.TAG, "unregistering device (regId = " + regId + ")");

        String serverUrl = context.getString(R.string.push_unregister_url);
        String appCode = Session.getInstance().getApplicationContext().getString(R.string.server_app_id);

        try {
            DeviceRegistration info = new DeviceRegistration();
            info.setAppCode(appCode);
            info.setAppID(ConfigService.getPackageAppId());
            info.setDeviceName(Build.MODEL);
            info.setDeviceOS(Build.VERSION.RELEASE);
            info.setDeviceType(Build.MANUFACTURER + " " + Build.PRODUCT);
            // The payload matches register's except that enabled is false and sandbox depends on
            // the package name.
            info.setEnabled(false);
            info.setPackage(Session.getInstance().getApplicationContext().getPackageName());
            info.setPlatform(platform);
            info.setRegistrationID(regId);
            info.setSenderID(senderId);
            // Sandbox is true only when the package name equals "com.evrorex", ignoring case.
            info.setSandbox("com.evrorex".equalsIgnoreCase(Session.getInstance().getApplicationContext().getPackageName()));
            post(serverUrl, info);
            String message = context.getString(R.string.server_unregistered);
            CommonUtilities.displayMessage(context, message, "");
        } catch (IOException e) {
            // The failure text from post, either the wrapped exception's message or "No reply
            // from" plus the endpoint, is placed into the error string.
            String message = context.getString(R.string.server_unregister_error,
                    e.getMessage());
            CommonUtilities.displayMessage(context, message, "");
        }
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     */
    private static String post(String endpoint, DeviceRegistration registration) throws IOException {
        Log.v(CommonUtilities.TAG, "Calling " + endpoint);
        // A failed request (or no reply) is an IOException, so the callers retry and report it.
        String data = "";

        try {
            // The registration is flattened through toCompactMap, so every value, the booleans
            // included, goes out as a string.
            data = HttpClientHelper.getInstance().getDataAsStringPost(endpoint, registration.toCompactMap());
            Log.d("register", data);
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        if (data == null || data.isEmpty()) {
            throw new IOException("No reply from " + endpoint);
        }

        return data;
    }

    public static boolean isServerNotified() {
        return serverNotified;
    }

    public static void setServerNotified(boolean serverNotified) {
        ServerUtilities.serverNotified = serverNotified;
    }
}
