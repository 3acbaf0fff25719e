/*
 * Checks that ColorFilterStateDrawable shows layer 1 when the state holds pressed or selected and
 * shows layer 0 otherwise, read through the layers' alphas (255 shown, 0 hidden).
 */
package com.evrorex.ui.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the drawable needs no app state
public class ColorFilterStateDrawableTest {

    @Test
    public void pressedShowsTheActiveLayerAndReleaseShowsTheNormalOne() {
        Bitmap normal = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap active = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ColorFilterStateDrawable drawable = new ColorFilterStateDrawable(normal, active, 0xFF0000FF, 0xFFFF0000);
        // Before any state is set, the active layer is already hidden.
        assertEquals(0, drawable.getDrawable(1).getAlpha());

        drawable.setState(new int[] {android.R.attr.state_pressed});
        assertEquals(0, drawable.getDrawable(0).getAlpha());
        assertEquals(255, drawable.getDrawable(1).getAlpha());

        // Enabled alone, as after a release, brings back the normal layer and hides the active
        // one.
        drawable.setState(new int[] {android.R.attr.state_enabled});
        assertEquals(255, drawable.getDrawable(0).getAlpha());
        assertEquals(0, drawable.getDrawable(1).getAlpha());

        // a view lists its states in this order: selected before focused and enabled
        drawable.setState(new int[] {android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_enabled});
        // Selected alone, even beside focused and enabled, shows the active layer just as pressed
        // does.
        assertEquals(0, drawable.getDrawable(0).getAlpha());
        assertEquals(255, drawable.getDrawable(1).getAlpha());
    }
}
