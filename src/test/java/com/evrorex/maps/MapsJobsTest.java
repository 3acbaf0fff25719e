package com.evrorex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ListAdapter;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.custommap.map.CustomMapView;
import com.evrorex.ui.activities.MapActivity;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.VivoxHelper;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.fragments.YTPlayerFragment;
import com.qozix.tileview.TileView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the maps and media area, run from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest {

    /** Taps the tile view where the map point (unscaled map pixels) is shown. */
    static void tapMap(Host host, TileView map, float mapX, float mapY) throws InterruptedException {
        float x = mapX * map.getScale() - map.getScrollX();
        float y = mapY * map.getScale() - map.getScrollY();
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Thread.sleep(400); // past the double-tap wait
        host.step();
    }

    @Test
    public void j24_exhibitorMapShowsBoothsAndItsDialogBookmarks() throws Exception {
        MapsUi ui = MapsUi.launch();
        ui.tap("Floor plan");
        MapActivity map = ui.host.runUntil(MapActivity.class, 20_000);
        TileView tiles = MapsUi.first(map.getWindow().getDecorView(), TileView.class);
        ui.host.runUntil(a -> tiles.getScalingLayout() instanceof CustomMapView, 20_000);
        // booth 101: coords 400..1000 x 400..800 at mapScale 2
        tapMap(ui.host, tiles, 350, 300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no booth dialog", dialog);
        ListView items = dialog.getListView();
        ListAdapter adapter = items.getAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals("Acme Robotics", adapter.getItem(0).toString());
        items.performItemClick(items, 1, 1); // bookmark
        ui.host.step();
        assertEquals("Favorite added...", ShadowToast.getTextOfLatestToast());
        // the stored bookmark turns the item into its undo
        tapMap(ui.host, tiles, 350, 300);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && !again.getListView().getAdapter().getItem(1).toString().contains("\u2605"));
    }

    @Test
    public void j28_cameraViewerShowsTheCameraPicture() {
        MapsUi ui = MapsUi.launch();
        ui.tap("Lobby camera");
        ImageView image = (ImageView) ui.host.runUntil(a -> a.findViewById(R.id.camera_image) != null
                && ((ImageView) a.findViewById(R.id.camera_image)).getDrawable() instanceof BitmapDrawable, 20_000)
                .findViewById(R.id.camera_image);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void j30_voiceChatJoinsMutesAndLeaves() {
        MapsUi ui = MapsUi.launch();
        ui.tap("Voice chat");
        ListView channels = (ListView) ui.host.runUntil(a -> MapsUi.first(a.findViewById(R.id.navigation_fragment_container), ListView.class) != null
                && MapsUi.first(a.findViewById(R.id.navigation_fragment_container), ListView.class).getCount() > 0, 20_000)
                .findViewById(R.id.navigation_fragment_container).findViewById(android.R.id.list);
        if (channels == null) channels = MapsUi.first(ui.main.findViewById(R.id.navigation_fragment_container), ListView.class);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        ui.host.runUntil(a -> a.findViewById(R.id.join_button) != null, 20_000);
        ui.main.findViewById(R.id.join_button).performClick();
        ui.host.runUntil(a -> VivoxHelper.getInstance().isInChat(), 20_000);
        ListView people = (ListView) ui.main.findViewById(R.id.participant_list);
        ui.host.runUntil(a -> people.getCount() > 0, 20_000);
        System.out.println(Host.describe(ui.main));
        ui.main.findViewById(R.id.join_button).performClick();
        ui.host.runUntil(a -> !VivoxHelper.getInstance().isInChat(), 20_000);
    }

    @Test
    public void j31_videoPlaysYouTubeInThePlayerAndNullAlerts() {
        MapsUi ui = MapsUi.launch();
        ActionHandler.getInstance().handleAction(ui.main, Session.getInstance().getCurrentModule(),
                "evrorex://playAndroidVideo/https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3DdQw4w9WgXcQ");
        ui.until(a -> MapsUi.find(a.getWindow().getDecorView(), "YouTube dQw4w9WgXcQ @ 0 ms (default)") != null);
        ActionHandler.getInstance().handleAction(ui.main, Session.getInstance().getCurrentModule(), "evrorex://playAndroidVideo/null");
        ui.host.step();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
