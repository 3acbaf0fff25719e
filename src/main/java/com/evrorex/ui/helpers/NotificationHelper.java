package com.evrorex.ui.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evrorex.service.util.LogHelper;
import com.evrorex.ui.framework.Session;

/**
 * Toasts from anywhere: callers are often on background threads, so each toast is posted to the
 * main looper and shown with the application context.
 */
public class NotificationHelper
{
    public static void shortToast(String message)
    {
        toast(message, Toast.LENGTH_SHORT);
    }

    public static void longToast(String message)
    {
        toast(message, Toast.LENGTH_LONG);
    }

    private static void toast(final String message, final int duration)
    {
        final Context context = Session.getInstance().getApplicationContext();
        if (context == null)
        {
            Log.e(LogHelper.getLog(), "No context for the toast: " + message);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, message, duration).show();
            }
        });
    }
}
