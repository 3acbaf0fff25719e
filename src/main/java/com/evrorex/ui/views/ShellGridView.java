package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of a grid shell (R.id.shell_GridView); the shell adapter sets its columns and padding.
 */
public class ShellGridView extends GridView {

    public ShellGridView(Context context) {
        super(context);
    }

    public ShellGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
