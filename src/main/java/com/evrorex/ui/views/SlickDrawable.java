package com.evrorex.ui.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A row background in one colour with a gloss: the colour lightened at the top fading into the
 * plain colour. rebase sets the size of the gloss; before that (or with a zero size) the gloss
 * spans the drawable's bounds.
 */
public class SlickDrawable extends Drawable {

    /**
     * The kind of row the background is for.
     */
    public enum SectionType {
        /** A row of a detail list: square corners, gloss over the upper half. */
        detailitem
    }

    private final int color;
    private final SectionType sectionType;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int baseWidth;
    private int baseHeight;

    public SlickDrawable(int color, SectionType sectionType) {
        this.color = color;
        this.sectionType = sectionType;
    }

    /**
     * Sets the size the gloss is laid out for; sizes of 0 or less mean the bounds.
     */
    public void rebase(int width, int height) {
        this.baseWidth = width;
        this.baseHeight = height;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawRect(bounds, paint);

        int glossHeight = baseHeight > 0 ? Math.min(baseHeight, bounds.height()) : bounds.height() / 2;
        int glossWidth = baseWidth > 0 ? Math.min(baseWidth, bounds.width()) : bounds.width();
        if (sectionType == SectionType.detailitem && glossHeight > 0) {
            int light = Color.argb(Color.alpha(color), lighten(Color.red(color)), lighten(Color.green(color)), lighten(Color.blue(color)));
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.top + glossHeight, light, color, Shader.TileMode.CLAMP));
            canvas.drawRect(new RectF(bounds.left, bounds.top, bounds.left + glossWidth, bounds.top + glossHeight), paint);
        }
    }

    /** A channel a third of the way towards white. */
    private static int lighten(int channel) {
        return channel + (255 - channel) / 3;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return Color.alpha(color) == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
