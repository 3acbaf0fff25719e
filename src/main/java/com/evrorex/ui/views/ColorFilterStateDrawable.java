/*
 * A LayerDrawable that tints itself according to view state: selectedColor when pressed or
 * selected, normalColor otherwise, both applied with SRC_ATOP so transparent pixels stay clear.
 * When built with a second, active bitmap, it also cross-swaps the two layers' alpha so the active
 * bitmap shows only in the pressed or selected case. isStateful returns true so that the framework
 * delivers state changes to onStateChange.
 */
package com.evrorex.ui.views;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class ColorFilterStateDrawable extends LayerDrawable {

    private int normalColor;
    private int selectedColor;
    /**
     * True only with the two-bitmap constructor, the only case where layer 1 exists.
     */
    private boolean hasActive = false;

    public ColorFilterStateDrawable(Bitmap bitmap, int normalColor, int selectedColor) {
        super(new Drawable[]{
                new BitmapDrawable(null, bitmap)
        });
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }

    public ColorFilterStateDrawable(Bitmap bitmap, Bitmap activeBitmap, int normalColor, int selectedColor) {
        super(new Drawable[]{
                new BitmapDrawable(null, bitmap),
                new BitmapDrawable(null, activeBitmap)
        });
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.hasActive = true;
        // The active layer starts hidden, so the normal bitmap shows first.
        getDrawable(1).setAlpha(0);
    }

    /**
     * With this constructor both colors stay 0. Under SRC_ATOP a fully transparent color leaves
     * the pixels unchanged, so the layers are drawn untinted.
     */
    public ColorFilterStateDrawable(Drawable[] layers) {
        super(layers);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        for (int state : states) {
            // SRC_ATOP tints only non-transparent pixels. An empty state array leaves the current
            // filter unchanged. Pressed or selected wins over the states that follow it.
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_selected) {
                if(hasActive) {
                    getDrawable(0).setAlpha(0);
                    getDrawable(1).setAlpha(255);
                }
                super.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                break;
            } else {
                if(hasActive) {
                    getDrawable(0).setAlpha(255);
                    getDrawable(1).setAlpha(0);
                }
                // Example with states {enabled, pressed}: the first entry applies normalColor,
                // then the second applies selectedColor and stops the loop.
                super.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

}
