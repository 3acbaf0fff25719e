package com.evrorex.ui.views;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The app's toolbar (R.id.toolbar in the dual-pane layout); it becomes the activity's support
 * action bar, and its menu holds the module's buttons.
 */
public class ABToolBarView extends Toolbar {

    public ABToolBarView(Context context) {
        super(context);
    }

    public ABToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABToolBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
