// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm, play-services-gcm not served): push
// registration without the network. register() returns a registration token derived from the
// sender ids and the app's package, so the same app and senders always get the same token.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
    private static final String TAG = "GCM";
    private static GoogleCloudMessaging instance;

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        this.packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * The token for this app and these senders: "APA91b" followed by a hash of the package name
     * and the sender ids.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder source = new StringBuilder(packageName);
        for (String senderId : senderIds) {
            source.append(':').append(senderId);
        }
        String token = "APA91b" + sha1(source.toString());
        Log.i(TAG, "Registered " + packageName + " for senders " + source.substring(packageName.length() + 1));
        return token;
    }

    private static String sha1(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
