/*
 * A ViewPager that carries three values set by its callers: an OnFlip callback, an intent Uri and
 * a pagination flag. This class only stores and returns them. It never calls or reads them itself,
 * so any use of them happens in the code that holds the pager.
 */
package com.evrorex.ui.tutorial;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class TutorialFlipper extends ViewPager {

    /*
     * Interface
     */
    public static interface OnFlip {
        /**
         * Receives a page position. This class keeps the listener but does not call it; callers
         * decide when to fire it.
         */
        public abstract void flip(int position);
    }
    private OnFlip onFlip;
    private Uri intentUri;
    private boolean pagination;

    /*
     * Constructors
     */
    public TutorialFlipper(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public TutorialFlipper(Context context) {
        super(context);
    }

    /*
     * Properties
     */
    public OnFlip getOnFlip() {
        return onFlip;
    }

    public void setOnFlip(OnFlip onFlip) {
        this.onFlip = onFlip;
    }

    public Uri getIntentUri() {
        return intentUri;
    }

    public void setIntentUri(Uri intentUri) {
        this.intentUri = intentUri;
    }

    public boolean isPagination() {
        return pagination;
    }

    public void setPagination(boolean pagination) {
        this.pagination = pagination;
    }
}
