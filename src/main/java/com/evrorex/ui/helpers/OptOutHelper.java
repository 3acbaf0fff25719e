package com.evrorex.ui.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * The user's opt-out of background updates: while it is set, the start-up skips removing the
 * kept config files and pre-loading feeds. Kept as the String preference "opt_out" ("true"/"false")
 * in the app's default preferences, where IOHelper keeps its values; not set means not opted out.
 */
public class OptOutHelper
{
    private static final String OPT_OUT = "opt_out";

    /**
     * Reads the flag and hands it to the action on the main thread: at once when called there,
     * otherwise posted to the main looper.
     */
    public static void verifyOptOut(Context context, final OptOutAction action)
    {
        final boolean optOut = "true".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_OUT, "false"));
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            action.execute(optOut);
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    action.execute(optOut);
                }
            });
        }
    }
}
