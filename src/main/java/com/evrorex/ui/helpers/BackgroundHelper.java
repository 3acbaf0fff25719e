/*
 * Keeps one static map from string keys to bitmap drawables, shared by all callers, beside a
 * static method that takes the current activity.
 */
package com.evrorex.ui.helpers;

import android.graphics.drawable.BitmapDrawable;

import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.activities.BaseActivity;

public class BackgroundHelper {

    private static CompactMap<String, BitmapDrawable> backgrounds = new CompactMap<String, BitmapDrawable>();
    
    public static void setGlobalBackground(BaseActivity activity) {
	}
}
