/*
 * A LinearLayout that adds only a stored int position, set with setPosition and read with
 * getPosition.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of one grid shell cell (R.layout.shell_grid_item), remembering the position it shows.
 */
public class ShellGridViewItemLayout extends LinearLayout {
    /**
     * 0 until setPosition is called; nothing in this class changes it.
     */
    private int position;

    public ShellGridViewItemLayout(Context context) {
        super(context);
    }

    public ShellGridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellGridViewItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
