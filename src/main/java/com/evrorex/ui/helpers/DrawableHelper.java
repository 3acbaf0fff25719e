package com.evrorex.ui.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;

/**
 * Drawables for tabs and menu items: tinted packaged images and colour backgrounds.
 */
public class DrawableHelper {
    private static DrawableHelper instance = new DrawableHelper();

    protected DrawableHelper() {
    }

    public static DrawableHelper getInstance() {
        return instance;
    }

    /**
     * The packaged image (its @2x version when there is one) tinted with the colour; an empty
     * transparent drawable when the image is missing.
     */
    public Drawable getBitmapDrawable(int color, String imageName) {
        BaseActivity activity = ABApplication.getMainActivity();
        Bitmap bitmap = ImageStatic.getInstance().getOptimizedImage(imageName, activity);
        if (bitmap == null) {
            return new ColorDrawable(Color.TRANSPARENT);
        }
        BitmapDrawable drawable = new BitmapDrawable(activity == null ? null : activity.getResources(), bitmap);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public Drawable getColorDrawable(int color) {
        return new ColorDrawable(color);
    }

    /**
     * The colour with a darker strip along the bottom edge marking the selection.
     */
    public Drawable getColorSelectedDrawable(int color) {
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {
                new ColorDrawable(ConvertHelper.darkerColor(color, 0.7f)),
                new ColorDrawable(color)
        });
        int strip = ABApplication.getMainActivity() == null ? 4 : ConvertHelper.pixelsFromDip(3f, ABApplication.getMainActivity());
        drawable.setLayerInset(1, 0, 0, 0, strip);
        return drawable;
    }
}
