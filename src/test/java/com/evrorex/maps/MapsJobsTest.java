package com.evrorex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;
import com.evrorex.mapv2.TileMapView;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.vivox.VivoxParticipant;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVideoView;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.media.ToneGenerator;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.fragments.ScannerFragment;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.google.android.gms.maps.GoogleMap;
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
    public void j24_aBoothTappedInTheExhibitorListOpensTheMapCentredOnIt() {
        MapsUi ui = MapsUi.launch();
        ui.tap("Exhibitors");
        android.view.View row = ui.until(a -> MapsUi.find(a.findViewById(R.id.navigation_fragment_container), "101 - Acme Robotics") != null)
                .findViewById(R.id.navigation_fragment_container);
        ListView list = MapsUi.first(row, ListView.class);
        row = MapsUi.find(row, "101 - Acme Robotics");
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        MapActivity map = ui.host.runUntil(MapActivity.class, 20_000);
        TileView tiles = MapsUi.first(map.getWindow().getDecorView(), TileView.class);
        ui.until(a -> tiles.getScalingLayout() instanceof CustomMapView && tiles.getScale() == 1F);
        ui.host.step();
        // booth 101's centre (350,300) in the middle of the view
        assertEquals(350 - tiles.getWidth() / 2, tiles.getScrollX(), 1);
        assertEquals(300 - tiles.getHeight() / 2, tiles.getScrollY(), 1);
    }

    /** Whether the named participant speaks, null when not listed. */
    static Boolean speaking(ListView people, String name) {
        for (int i = 0; people.getAdapter() != null && i < people.getAdapter().getCount(); i++) {
            VivoxParticipant p = (VivoxParticipant) people.getAdapter().getItem(i);
            if (name.equals(p.getName())) return p.isSpeaking();
        }
        return null;
    }

    static EarthmapFragment earthmap(android.app.Activity a) {
        android.support.v4.app.Fragment f = ((BaseActivity) a).getSupportFragmentManager().findFragmentByTag("detail_fragment");
        return f instanceof EarthmapFragment ? (EarthmapFragment) f : null;
    }

    static ScannerFragment scanner(android.app.Activity a) {
        android.support.v4.app.Fragment f = ((BaseActivity) a).getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
        return f instanceof ScannerFragment ? (ScannerFragment) f : null;
    }

    /** The camera the scanner view drives (a device part: the test shows it a frame). */
    static Camera camera(ScannerFragment scanner) {
        try {
            java.lang.reflect.Field f = ZBarScannerView.class.getDeclaredField("camera");
            f.setAccessible(true);
            return (Camera) f.get(scanner.getScannerView());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An NV21 preview frame of the camera showing the EAN-13 code across its whole height. */
    static byte[] ean13Frame(Camera camera, String code) {
        String[] l = { "3211", "2221", "2122", "1411", "1132", "1231", "1114", "1312", "1213", "3112" };
        String[] parity = { "LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG", "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL" };
        StringBuilder bars = new StringBuilder("00000000000101");
        for (int i = 1; i <= 12; i++) {
            String w = l[code.charAt(i) - '0'];
            boolean g = i <= 6 && parity[code.charAt(0) - '0'].charAt(i - 1) == 'G';
            if (g) w = new StringBuilder(w).reverse().toString();
            boolean dark = i > 6;
            for (char c : w.toCharArray()) {
                for (int k = 0; k < c - '0'; k++) bars.append(dark ? '1' : '0');
                dark = !dark;
            }
            if (i == 6) bars.append("01010");
        }
        bars.append("10100000000000");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int module = size.width / bars.length();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int m = x / module;
                frame[y * size.width + x] = (byte) (m < bars.length() && bars.charAt(m) == '1' ? 0x10 : 0xF0);
            }
        }
        return frame;
    }
}
