package com.evrorex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.framework.Session;

/**
 * Helper class for push messages and notifications.
 */
public final class CommonUtilities {

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Intent's extra that contains the deep link.
     */
    static final String EXTRA_LINK = "link";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "EvrorexPush";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message, String link) {
        // Any failure while building or sending the broadcast is swallowed, so a display message
        // is best-effort and never interrupts the caller.
        try {
            Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
            intent.putExtra(EXTRA_MESSAGE, message);
            intent.putExtra(EXTRA_LINK, link);
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Place a notification in the notification bar.
     */
    static void generateNotification(Context context, String message, String link) {
        // Everything, including the session and config lookups, is inside this try, so a missing
        // config only logs and skips the notification.
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);

            String appName = Session.getInstance().getConfig().getSettings().getShortName();
            // A null or blank configured short name falls back to the label the system shows for
            // the app.
            if (appName == null || appName.trim().length() == 0) {
                appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }

            int icon = R.drawable.icon;

            builder.setContentTitle(appName);
            builder.setContentText(message);
            builder.setSmallIcon(icon);

            // Create an intent to be triggered when the notification is selected
            Intent notificationIntent = new Intent(context, SplashActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra(EXTRA_LINK, link);

            // Only a non-blank link is handed to the application. An empty link leaves any earlier
            // requested link in place.
            if (link != null && link.trim().length() > 0) {
                ABApplication.setRequestedLink(link);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
            // extras, so tapping opens the newest link.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            // Post the (only one) notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each push replace the previous notification rather than stack.
            notificationManager.notify(0, builder.build());
        } catch (Exception ex) {
            Log.e("generateNotification", ex.getMessage(), ex);
        }
    }
}
