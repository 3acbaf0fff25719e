package com.evrorex.service.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Form URL encoding in UTF-8 (a space becomes "+").
 */
public class ABUrlEncoder
{
    private static final String UTF8 = "UTF-8";

    /**
     * Null gives "", so a missing query value is sent empty.
     */
    public static String encode(String text)
    {
        if (text == null)
        {
            return "";
        }
        try
        {
            return URLEncoder.encode(text, UTF8);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null stays null. Text that is not validly encoded (e.g. a bare "%") is returned unchanged.
     */
    public static String decode(String text)
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            return URLDecoder.decode(text, UTF8);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(LogHelper.getLog(), "Not URL-encoded: " + text, e);
            return text;
        }
    }
}
