package com.evrorex.service.util;

/**
 * The tag the app's log lines are written under.
 */
public class LogHelper
{
    private static final String LOG_TAG = "evrorex";

    public static String getLog()
    {
        return LOG_TAG;
    }
}
