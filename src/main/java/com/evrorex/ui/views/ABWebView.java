/*
 * A WebView that can pass touches through an optional GestureDetector before normal WebView
 * handling. The other overrides here simply call the superclass.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class ABWebView extends WebView {
    private GestureDetector gestureDetector;

    public ABWebView(Context context) {
        super(context);
    }

    public ABWebView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public ABWebView(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no detector, every event goes to WebView. With a detector, an event it consumes
        // returns true and WebView never sees it, so the detector's gestures take priority over
        // scrolling and taps. Events it does not consume fall through to WebView.
        boolean toReturn = false;
        if (gestureDetector == null) {
            toReturn = super.onTouchEvent(event);
        } else {
            boolean detectorConsumed = gestureDetector.onTouchEvent(event);
            if (detectorConsumed) {
                toReturn = true;
            } else {
                toReturn = super.onTouchEvent(event);
            }

        }
        return toReturn;
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    public void clearView() {
        super.clearView();
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Passing null brings back plain WebView touch handling.
     */
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
