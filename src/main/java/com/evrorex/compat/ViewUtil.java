/*
 * Removes a global-layout listener with whichever ViewTreeObserver method the running Android
 * version offers, so callers need no version check of their own; a null view or listener does
 * nothing.
 */
package com.evrorex.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * View calls whose name changed between Android versions.
 */
public class ViewUtil {

    private ViewUtil() {
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view == null || listener == null) {
            return;
        }
        // From Jelly Bean on the new name is called; older releases only have
        // removeGlobalOnLayoutListener, which the deprecation suppression covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }
}
