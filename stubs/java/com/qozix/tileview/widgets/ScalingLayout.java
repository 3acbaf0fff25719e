// Stand-in for the TileView library (com.qozix.tileview, not served): a layer laid over the tiles
// that follows the map's scale. Its children are drawn scaled; subclasses may draw themselves in
// onDraw (drawing is switched on here).
package com.qozix.tileview.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

public class ScalingLayout extends FrameLayout {

    private float scale = 1;

    public ScalingLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(getScale(), getScale());
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
