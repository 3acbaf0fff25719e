/*
 * Each test launches the app's shell through MapsUi, opens one maps or media feature by its label,
 * and drives it with taps, action URIs or Robolectric shadows for dialogs, toasts, the media
 * player, the camera and location. Static helpers in this class find the earth-map and scanner
 * fragments, the scanner's camera, toolbar menu items and a participant's speaking flag, and build
 * touch events and barcode preview frames. MapsRulesTest reuses several of these helpers. Most
 * waits poll a condition through until or runUntil. tapMap and contextSound instead sleep on real
 * time so that time-based handling can pass. Checks read static shadow state such as the latest
 * toast, dialog or played tone, so each check must follow the action whose result it reads.
 */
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ListAdapter;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.custommap.map.CustomMapView;
import com.evrorex.ui.activities.MapActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.VivoxHelper;
import com.evrorex.ui.handlers.ActionHandler;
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
        // Map pixels become view pixels by scaling and then removing the scroll. For example, mapX
        // 350 at scale 2 with scrollX 100 gives x 600.
        float x = mapX * map.getScale() - map.getScrollX();
        float y = mapY * map.getScale() - map.getScrollY();
        long t = SystemClock.uptimeMillis();
        // The down and up events share one point and are 50 ms apart, so the view sees a single
        // short tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Thread.sleep(400); // past the double-tap wait
        host.step();
    }

    /** Opens the exhibitor map from the shell and waits for its booths. */
    private static TileView openFloorPlan(MapsUi ui) {
        ui.tap("Floor plan");
        MapActivity map = ui.host.runUntil(MapActivity.class, 20_000);
        // Takes the first TileView in the window's view tree, because the map activity's tile view
        // is reached by type, not by id.
        TileView tiles = MapsUi.first(map.getWindow().getDecorView(), TileView.class);
        // Booths can be hit only once the scaling layout has become a CustomMapView. Tapping
        // before that point would find no booth, so the method returns only after this wait.
        ui.host.runUntil(a -> tiles.getScalingLayout() instanceof CustomMapView, 20_000);
        return tiles;
    }

    @Test
    public void j24_exhibitorMapShowsBoothsAndItsDialogBookmarks() throws Exception {
        MapsUi ui = MapsUi.launch();
        TileView tiles = openFloorPlan(ui);
        // booth 101: coords 400..1000 x 400..800 at mapScale 2
        tapMap(ui.host, tiles, 350, 300);
        // The latest dialog is null if the tap hit no booth, which the next line reports.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no booth dialog", dialog);
        ListView items = dialog.getListView();
        ListAdapter adapter = items.getAdapter();
        // Four rows are expected. Row 0 holds the booth's name and row 1 holds the bookmark action
        // that is clicked below.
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
        // The wait ends only when camera_image holds a BitmapDrawable. Before the picture arrives,
        // the view may exist with no drawable or with a drawable of another kind.
        ImageView image = (ImageView) ui.host.runUntil(a -> a.findViewById(R.id.camera_image) != null
                && ((ImageView) a.findViewById(R.id.camera_image)).getDrawable() instanceof BitmapDrawable, 20_000)
                .findViewById(R.id.camera_image);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void j24_aBoothTappedInTheExhibitorListOpensTheMapCentredOnIt() {
        MapsUi ui = MapsUi.launch();
        ui.tap("Exhibitors");
        // The wait needs a view with this exact text inside the navigation container. row first
        // holds the container, so that its ListView can be found, and is then reassigned to the
        // matching row.
        android.view.View row = ui.until(a -> MapsUi.find(a.findViewById(R.id.navigation_fragment_container), "101 - Acme Robotics") != null)
                .findViewById(R.id.navigation_fragment_container);
        ListView list = MapsUi.first(row, ListView.class);
        row = MapsUi.find(row, "101 - Acme Robotics");
        // getPositionForView turns the row into its adapter position. Together with the item id,
        // this lets performItemClick call the list's click listener as a real tap would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        MapActivity map = ui.host.runUntil(MapActivity.class, 20_000);
        TileView tiles = MapsUi.first(map.getWindow().getDecorView(), TileView.class);
        // The wait also requires scale 1, where a map point sits at its own coordinates minus the
        // scroll. That makes the centring check below plain arithmetic.
        ui.until(a -> tiles.getScalingLayout() instanceof CustomMapView && tiles.getScale() == 1F);
        ui.host.step();
        // booth 101's centre (350,300) in the middle of the view
        assertEquals(350 - tiles.getWidth() / 2, tiles.getScrollX(), 1);
        assertEquals(300 - tiles.getHeight() / 2, tiles.getScrollY(), 1);
    }

    @Test
    public void j32_aStoryStreamPlaysPausesAndStopsFromTheToolbarWhoseButtonFollows() {
        MapsUi ui = MapsUi.launch();
        // the device can decode the stream (a media decoder is the host's part)
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                "http://127.0.0.1:18080/files/EVRX0033/maps/morning.mp3"), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 10));
        com.evrorex.ui.ABApplication app = (com.evrorex.ui.ABApplication) ui.main.getApplication();
        ui.tap("Radio");
        ui.tapRow("Morning show");
        ui.until(a -> menuItem(a, "Play") != null && menuItem(a, "Stop") != null);
        // Both strings go through the app's own hex conversion. The tint checks therefore compare
        // the same kind of int that the app puts into the icon's filter.
        int playing = com.evrorex.service.util.ConvertHelper.hexToDecimal("4FC3F7");
        int normal = com.evrorex.service.util.ConvertHelper.hexToDecimal("FFFFFF");
        press(ui.main, "Play");
        ui.until(a -> app.isMediaPlaying() && tint(menuItem(a, "Play")) == playing);
        assertEquals("Playing audio...", ShadowToast.getTextOfLatestToast());
        // A second press of Play pauses and a third resumes. Each wait needs both the app's
        // playing flag and the tint, so the button must follow every state change.
        press(ui.main, "Play");
        ui.until(a -> !app.isMediaPlaying() && tint(menuItem(a, "Play")) == normal);
        press(ui.main, "Play");
        ui.until(a -> app.isMediaPlaying() && tint(menuItem(a, "Play")) == playing);
        press(ui.main, "Stop");
        ui.until(a -> !app.isMediaPlaying() && tint(menuItem(a, "Play")) == normal);
    }

    /**
     * Searches the toolbar menu by title and returns the first match. It returns null when no item
     * has that title yet, so callers can poll for items that are not inflated. contentEquals lets
     * a String match any CharSequence title.
     */
    static android.view.MenuItem menuItem(android.app.Activity a, String title) {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /** Taps the toolbar menu's item, as its menu view does. */
    static void press(android.app.Activity a, String title) {
        // performItemAction with flags 0 runs the item's normal click dispatch. The cast expects
        // the support Toolbar's menu to be a MenuBuilder.
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(menuItem(a, title), 0);
    }

    static int tint(android.view.MenuItem item) {
        // The icon must carry a PorterDuffColorFilter. Any other filter makes the cast fail, and a
        // missing filter or icon makes the call throw.
        return ((android.graphics.PorterDuffColorFilter) item.getIcon().getColorFilter()).getColor();
    }

    @Test
    public void j31_videoPlaysYouTubeInThePlayerOtherUrlsInTheVideoViewAndNullAlerts() {
        MapsUi ui = MapsUi.launch();
        // The action's tail is the percent-encoded video address. The player's on-screen text
        // shows which player took it.
        ActionHandler.getInstance().handleAction(ui.main, Session.getInstance().getCurrentModule(),
                "evrorex://playAndroidVideo/https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3DdQw4w9WgXcQ");
        ui.until(a -> MapsUi.shows(a, "YouTube dQw4w9WgXcQ @ 0 ms (default)"));
        String clip = "http://127.0.0.1:18080/files/EVRX0033/maps/clip.mp4";
        ActionHandler.getInstance().handleAction(ui.main, Session.getInstance().getCurrentModule(),
                "evrorex://playAndroidVideo/" + android.net.Uri.encode(clip));
        VideoView video = (VideoView) ui.until(a -> MapsUi.first(a.getWindow().getDecorView(), VideoView.class) != null)
                .findViewById(R.id.video_view);
        // The shadow records the URI string that was set. The START state shows that playback was
        // started, not only loaded.
        assertEquals(clip, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The literal tail "null" stands for a missing address. After one step, an alert with the
        // fixed message must be the latest dialog.
        ActionHandler.getInstance().handleAction(ui.main, Session.getInstance().getCurrentModule(), "evrorex://playAndroidVideo/null");
        ui.host.step();
        assertEquals("This video cannot be played.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void j30_voiceChatJoinsTalksShowsWhoSpeaksAndLeaves() {
        MapsUi ui = MapsUi.launch();
        ui.tap("Voice chat");
        ui.tapRow("Operations");
        // The join button's visibility is part of the wait because the same button is pressed
        // later to leave the chat.
        ui.until(a -> VivoxHelper.getInstance().isInChat() && a.findViewById(R.id.join_button) != null && a.findViewById(R.id.join_button).isShown());
        ListView people = (ListView) ui.main.findViewById(R.id.participant_list);
        ui.until(a -> speaking(people, "Pilot One") == Boolean.FALSE && speaking(people, "Control Tower") == Boolean.FALSE);
        View mic = ui.main.findViewById(R.id.mic_button);
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent at first, so talking must start on the press itself. The up
        // event 100 ms later must end it.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ui.until(a -> speaking(people, "Pilot One") == Boolean.TRUE);
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        ui.until(a -> speaking(people, "Pilot One") == Boolean.FALSE);
        ui.main.findViewById(R.id.info_button).performClick();
        ui.host.step();
        assertEquals("Hold the microphone to talk", ShadowToast.getTextOfLatestToast());
        // Pressing join while in the chat leaves it. The wait needs both the helper's state and an
        // emptied participant list.
        ui.main.findViewById(R.id.join_button).performClick();
        ui.until(a -> !VivoxHelper.getInstance().isInChat() && people.getCount() == 0);
    }

    /** Whether the named participant speaks, null when not listed. */
    static Boolean speaking(ListView people, String name) {
        // The adapter is rechecked on every pass, so a list without an adapter yields null instead
        // of throwing. The result is boxed, either directly or through Boolean.valueOf, which
        // returns the shared TRUE and FALSE constants. That is why callers can compare with ==,
        // and why the null for an unlisted name never equals either constant.
        for (int i = 0; people.getAdapter() != null && i < people.getAdapter().getCount(); i++) {
            VivoxParticipant p = (VivoxParticipant) people.getAdapter().getItem(i);
            if (name.equals(p.getName())) return p.isSpeaking();
        }
        return null;
    }

    @Test
    public void j27_dvrAddedEditedKeptAcrossRestartsLiveAndDeleted() {
        MapsUi ui = MapsUi.launch();
        ui.tap("DVR cameras");
        // Add opens the DVR form. fillDvr then enters name, host, port, user and password and
        // submits them.
        ui.button("Add").performClick();
        ui.fillDvr("Lobby", "127.0.0.1", "18080", "admin", "4321");
        ui.until(a -> MapsUi.shows(a, "Lobby"));
        ui.button("Edit").performClick();
        ui.button("Modify").performClick();
        // Edit followed by Modify must open the form already filled with the current name. The
        // wait checks this before fillDvr overwrites the fields.
        ui.until(a -> a.findViewById(R.id.dvr_name) != null && "Lobby".equals(((EditText) a.findViewById(R.id.dvr_name)).getText().toString()));
        ui.fillDvr("Lobby DVR", "127.0.0.1", "18080", "admin", "1234");
        // The list row must show both the new name and the host joined to the port with a colon.
        ui.until(a -> MapsUi.shows(a, "Lobby DVR") && MapsUi.shows(a, "127.0.0.1:18080"));

        // a restart reads the list back
        ui = MapsUi.launch();
        ui.tap("DVR cameras");
        ui.tapText("Lobby DVR");
        // The live view counts as loaded only when live_image is shown and holds a bitmap. A
        // positive width rules out an empty image.
        ImageView live = (ImageView) ui.until(a -> a.findViewById(R.id.live_image) != null && a.findViewById(R.id.live_image).isShown()
                && ((ImageView) a.findViewById(R.id.live_image)).getDrawable() instanceof BitmapDrawable).findViewById(R.id.live_image);
        assertTrue(((BitmapDrawable) live.getDrawable()).getBitmap().getWidth() > 0);
        // Going back returns to the DVR list, where Edit and Delete work on the same entry.
        ui.main.onBackPressed();
        ui.until(a -> MapsUi.shows(a, "Lobby DVR"));
        ui.button("Edit").performClick();
        ui.button("Delete").performClick();
        ui.until(a -> !MapsUi.shows(a, "Lobby DVR"));
        // A second relaunch shows whether the deletion was stored and not only removed from the
        // screen.
        ui = MapsUi.launch();
        ui.tap("DVR cameras");
        // Requiring Add to be visible proves that the list screen has loaded. Without it, the
        // missing name could come from a list that was not yet shown.
        ui.until(a -> MapsUi.shows(a, "Add") && !MapsUi.shows(a, "Lobby DVR"));
        ui.home();
    }

    @Test
    public void j24_detailsInTheBoothDialogOpensTheStory() throws Exception {
        MapsUi ui = MapsUi.launch();
        TileView tiles = openFloorPlan(ui);
        tapMap(ui.host, tiles, 350, 300);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items, 0, 0); // details
        // The wait needs the main activity itself, so the story must open in place in the main
        // activity's detail pane, not in a new activity.
        ui.until(a -> a == ui.main && Host.webData(a).contains("<h1>Acme Robotics</h1>"));
        assertTrue(ui.main.findViewById(R.id.detail_fragment_container).isShown());
    }

    @Test
    public void j25_continentMapLoadsControlDataAndTogglesOverlays() {
        MapsUi ui = MapsUi.launch();
        ui.tap("Continents");
        ui.tapRow("Emerald");
        // The selector is an activity other than main. Its continent choice is found by its text
        // and must be a Button.
        Button indar = (Button) MapsUi.find(ui.until(a -> a != ui.main && MapsUi.shows(a, "Indar")).getWindow().getDecorView(), "Indar");
        indar.performClick();
        // Any activity with a visible map view ends the wait. The title and the map are then read
        // from that activity.
        android.app.Activity screen = ui.until(a -> a.findViewById(R.id.map) != null && a.findViewById(R.id.map).getVisibility() == View.VISIBLE);
        assertEquals("Emerald | Indar", ((TextView) screen.findViewById(R.id.map_title)).getText().toString());
        TileMapView tileMap = (TileMapView) screen.findViewById(R.id.map);
        // Both the control data and the map configuration must hold regions, which shows that both
        // were loaded before the toggles run.
        assertTrue(MapManager.getInstance().getMappingData().getControlData().getRegions().size() > 0);
        assertTrue(MapManager.getInstance().getMappingData().getMapConfig().getRegions().size() > 0);
        // The four toggle actions run directly on the map screen. The asserts below pin their
        // combined result: the grid is on, control is off, and the options are exactly 1 and 3 in
        // that order.
        ActionHandler.getInstance().handleAction((BaseActivity) screen, Session.getInstance().getCurrentModule(), "evrorex://toggleGrid");
        ActionHandler.getInstance().handleAction((BaseActivity) screen, Session.getInstance().getCurrentModule(), "evrorex://toggleTerritory");
        ActionHandler.getInstance().handleAction((BaseActivity) screen, Session.getInstance().getCurrentModule(), "evrorex://toggleFacilities");
        ActionHandler.getInstance().handleAction((BaseActivity) screen, Session.getInstance().getCurrentModule(), "evrorex://toggleResource3");
        assertTrue(tileMap.isGrid());
        assertTrue(!tileMap.isControl());
        assertEquals(java.util.Arrays.asList(1, 3), tileMap.getOptions());
    }

    @Test
    public void j26_earthMapMarksItemsMovesToATappedOneFindsMeAndTogglesTerrain() {
        MapsUi ui = MapsUi.launch();
        // The location permission and the last known fix are set up before the map opens, so that
        // findMe has a position to move to.
        shadowOf(ui.main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.37);
        here.setLongitude(8.54);
        shadowOf((LocationManager) ui.main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ui.tap("City map");
        // The map is ready only when the fragment has its GoogleMap and all three item markers are
        // placed. Marker 1's title then fixes the markers' order.
        ui.until(a -> earthmap(a) != null && earthmap(a).getMap() != null && earthmap(a).getMap().getMarkers().size() == 3);
        GoogleMap map = earthmap(ui.main).getMap();
        assertEquals("Central Library", map.getMarkers().get(1).getTitle());
        ui.tapRow("Lakeside Park");
        // Tapping a row must open the detail pane and move the camera exactly onto that place. The
        // exact double comparison needs the coordinates to arrive unchanged.
        ui.until(a -> a.findViewById(R.id.detail_fragment_container).isShown()
                && map.getCameraPosition().target.latitude == 47.3622 && map.getCameraPosition().target.longitude == 8.5437);
        ActionHandler.getInstance().handleAction(ui.main, Session.getInstance().getCurrentModule(), "evrorex://findMe");
        // findMe moves the camera to the last known fix set above, at latitude 47.37.
        ui.until(a -> map.getCameraPosition().target.latitude == 47.37);
        ActionHandler.getInstance().handleAction(ui.main, Session.getInstance().getCurrentModule(), "evrorex://toggleTerrain");
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // a tapped marker opens its place's page; another row then opens the map again, on that place
        ui.tapRow("Lakeside Park");
        // The camera was centred on the place by the row tap, so the middle of the map surface is
        // where its marker sits.
        View surface = earthmap(ui.main).getMapFragment().getView();
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        ui.until(a -> Host.webData(a).contains("Playground and boat rental"));
        ui.tapRow("Central Library");
        // The next row must bring the map fragment back, attached, and centred on the new place's
        // latitude.
        ui.until(a -> earthmap(a) != null && earthmap(a).isAdded() && earthmap(a).getMap() != null
                && earthmap(a).getMap().getCameraPosition().target.latitude == 47.3739);
    }

    static EarthmapFragment earthmap(android.app.Activity a) {
        // Looks the fragment up by the tag detail_fragment. It returns null when nothing or
        // another kind of fragment is there. The cast makes any non-BaseActivity throw.
        android.support.v4.app.Fragment f = ((BaseActivity) a).getSupportFragmentManager().findFragmentByTag("detail_fragment");
        return f instanceof EarthmapFragment ? (EarthmapFragment) f : null;
    }

    @Test
    public void j29_scannedTicketIsSavedOnceWithToastAndBeepAndAnUnknownCodeIsIgnored() throws Exception {
        MapsUi ui = MapsUi.launch();
        // The camera permission is granted before the scanner opens. Without it the scanner asks
        // for permission and opens no camera, as MapsRulesTest checks.
        shadowOf(ui.main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ui.tap("Scan a ticket");
        // The wait needs the scanner's view to be shown and its camera to be open, because frames
        // can be fed only through that camera.
        ui.until(a -> scanner(a) != null && scanner(a).getView() != null && scanner(a).getView().isShown() && camera(scanner(a)) != null);
        ScannerFragment scanner = scanner(ui.main);
        Camera camera = camera(scanner);
        // invokePreviewCallback hands the frame to the preview callback that the scanner view
        // registered on the camera.
        shadowOf(camera).invokePreviewCallback(ean13Frame(camera, "4006381333931"));
        ui.host.step();
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        // The same code a second time must not be stored again. The stored list checked at the end
        // shows this, since the toast is reset only after this step.
        shadowOf(camera).invokePreviewCallback(ean13Frame(camera, "4006381333931"));
        ui.host.step();
        ShadowToast.reset();
        // A code that is not in the ticket feed must raise no toast, which the null check after
        // the reset shows.
        shadowOf(camera).invokePreviewCallback(ean13Frame(camera, "5901234123457"));
        ui.host.step();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Collections.singletonList("4006381333931"), UserHelper.getDevicePreferences().get("scannedTickets"));
    }

    static ScannerFragment scanner(android.app.Activity a) {
        // Unlike earthmap, this looks the fragment up by its container id. It returns null for any
        // other fragment or none.
        android.support.v4.app.Fragment f = ((BaseActivity) a).getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
        return f instanceof ScannerFragment ? (ScannerFragment) f : null;
    }

    /** The camera the scanner view drives (a device part: the test shows it a frame). */
    static Camera camera(ScannerFragment scanner) {
        try {
            // Reads the scanner view's field named camera by reflection. It returns null before
            // the camera is opened. A missing field or access failure is rethrown unchecked.
            java.lang.reflect.Field f = ZBarScannerView.class.getDeclaredField("camera");
            f.setAccessible(true);
            return (Camera) f.get(scanner.getScannerView());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An NV21 preview frame of the camera showing the EAN-13 code across its whole height. */
    static byte[] ean13Frame(Camera camera, String code) {
        // Builds a row of modules, where '1' is dark and '0' is light. Digit 0 is not drawn. It
        // selects from parity which of digits 1 to 6 use their width string reversed. Each width
        // string gives run lengths of alternating modules: runs start light in the left half and
        // dark in the right half. The middle pattern is appended after digit 6. The code must have
        // 13 decimal digits, or the indexing throws.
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
        // Each module is the same whole number of pixels wide. For example, with 100 modules and a
        // 640-pixel preview, each module is 6 pixels and columns 600 to 639 fall past the row and
        // stay light.
        int module = size.width / bars.length();
        // An NV21 frame holds the full-size Y plane and then a half-size chroma plane, which gives
        // width times height times 3/2 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 128 leaves the chroma values neutral. Only the Y plane is drawn below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int m = x / module;
                // Every row gets the same luma pattern, so the code spans the whole height. Dark
                // modules get a low luma value and light modules a high one.
                frame[y * size.width + x] = (byte) (m < bars.length() && bars.charAt(m) == '1' ? 0x10 : 0xF0);
            }
        }
        return frame;
    }

    @Test
    public void j30_aCancelledPushToTalkMutesTheMicAgain() {
        MapsUi ui = MapsUi.launch();
        ui.tap("Voice chat");
        ui.tapRow("Operations");
        ui.until(a -> VivoxHelper.getInstance().isInChat() && a.findViewById(R.id.join_button) != null && a.findViewById(R.id.join_button).isShown());
        ListView people = (ListView) ui.main.findViewById(R.id.participant_list);
        ui.until(a -> speaking(people, "Pilot One") == Boolean.FALSE);
        View mic = ui.main.findViewById(R.id.mic_button);
        long t = SystemClock.uptimeMillis();
        // The finally block leaves the chat even when a wait fails. The chat state is reached
        // through VivoxHelper.getInstance, so it would otherwise remain in place for later code.
        try {
            mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            ui.until(a -> speaking(people, "Pilot One") == Boolean.TRUE);
            // the parent takes the gesture over: the touch is cancelled, not released
            mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 5, 5, 0));
            ui.until(a -> speaking(people, "Pilot One") == Boolean.FALSE);
        } finally {
            ui.main.findViewById(R.id.join_button).performClick();
            ui.until(a -> !VivoxHelper.getInstance().isInChat());
        }
    }

    @Test
    public void j29_aTicketWithoutIdInTheFeedDoesNotStopTheScan() throws Exception {
        java.nio.file.Path data = com.evrorex.SampleData.copy();
        // Works on a copy of the sample data, so the ticket feed can be edited for this test
        // alone.
        java.nio.file.Path tickets = data.resolve("EVRX0033/files/maps/tickets.json");
        String feed = new String(java.nio.file.Files.readAllBytes(tickets), "UTF-8");
        // replaceFirst takes a regex, so the bracket is escaped. The ticket with a null id becomes
        // the first entry of the feed's first array.
        java.nio.file.Files.write(tickets, feed.replaceFirst("\\[", "[\n  { \"id\": null, \"name\": \"Guest pass\" },").getBytes("UTF-8"));
        // The server is started on the edited copy before the app launches, so the app reads the
        // changed feed.
        com.evrorex.stubs.StandInServer.start(data);
        try {
            MapsUi ui = MapsUi.launch();
            shadowOf(ui.main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
            ui.tap("Scan a ticket");
            ui.until(a -> scanner(a) != null && scanner(a).getView() != null && scanner(a).getView().isShown() && camera(scanner(a)) != null);
            Camera camera = camera(scanner(ui.main));
            shadowOf(camera).invokePreviewCallback(ean13Frame(camera, "4006381333931"));
            ui.host.step();
            assertEquals("Success!", ShadowToast.getTextOfLatestToast());
            assertEquals(java.util.Collections.singletonList("4006381333931"), UserHelper.getDevicePreferences().get("scannedTickets"));
        } finally {
            // SampleData.restore runs even when an assert fails, so the edited feed is not left in
            // place for later tests.
            com.evrorex.SampleData.restore();
        }
    }

    @Test
    public void j32_aStreamThatCouldNotBeOpenedOpensWhenTappedAgain() {
        MapsUi ui = MapsUi.launch();
        com.evrorex.ui.ABApplication app = (com.evrorex.ui.ABApplication) ui.main.getApplication();
        ui.tap("Radio");
        ui.tapRow("Morning show");
        // At this point no media info is registered for the stream's address, so the player cannot
        // open it.
        ui.until(a -> menuItem(a, "Play") != null);
        // the device can't open the stream yet
        press(ui.main, "Play");
        ui.host.step();
        // The failure must be reported by a toast and must leave the button usable.
        assertEquals("Audio playback failed. Please try again later.", ShadowToast.getTextOfLatestToast());
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                "http://127.0.0.1:18080/files/EVRX0033/maps/morning.mp3"), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 10));
        // After the media info is registered, a second press of the same button must open and play
        // the stream. A failed first attempt must not block it.
        press(ui.main, "Play");
        ui.until(a -> app.isMediaPlaying());
        assertEquals("Playing audio...", ShadowToast.getTextOfLatestToast());
        press(ui.main, "Stop");
    }

    @Test
    public void j32_aStreamAfterAContextSoundTurnsTheButtonBackAtItsEndAndLoadsAgain() throws Exception {
        MapsUi ui = MapsUi.launch();
        String stream = "http://127.0.0.1:18080/files/EVRX0033/maps/morning.mp3";
        // the stream lasts three seconds, a sound a tenth of one
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(
                source.equals(org.robolectric.shadows.util.DataSource.toDataSource(stream)) ? 3000 : 100, 10));
        com.evrorex.ui.ABApplication app = (com.evrorex.ui.ABApplication) ui.main.getApplication();
        ui.tap("Radio");
        ui.tapRow("Morning show");
        ui.until(a -> menuItem(a, "Play") != null);
        int playing = com.evrorex.service.util.ConvertHelper.hexToDecimal("4FC3F7");
        int normal = com.evrorex.service.util.ConvertHelper.hexToDecimal("FFFFFF");
        contextSound(ui, app);
        press(ui.main, "Play");
        ui.until(a -> app.isMediaPlaying() && tint(menuItem(a, "Play")) == playing);
        // This wait ends only after the 3-second stream completes on its own. The tint must then
        // return to the normal value without a press.
        ui.until(a -> !app.isMediaPlaying() && tint(menuItem(a, "Play")) == normal);
        // after a sound the player holds the sound: the stream is loaded again
        contextSound(ui, app);
        // The toast is reset so that the wait below can only match a toast raised by this press.
        ShadowToast.reset();
        press(ui.main, "Play");
        ui.until(a -> app.isMediaPlaying() && "Playing audio...".equals(ShadowToast.getTextOfLatestToast()));
        press(ui.main, "Stop");
    }

    /** Plays a context sound, as an app with sounds does on a tap, and lets it end. */
    static void contextSound(MapsUi ui, com.evrorex.ui.ABApplication app) throws Exception {
        // A temporary file is registered as the sound's content under the asset name that
        // playContextMedia looks up.
        java.io.File wav = java.io.File.createTempFile("click", ".wav");
        com.evrorex.service.util.ImageStatic.getInstance().addWaves(ui.main, new java.util.ArrayList<>(java.util.Collections.singletonList(
                new com.evrorex.service.util.ImageInfo("audio/UI_MENU_BACK.wav", wav.getAbsolutePath()))));
        // The flag is set only around the single call and is cleared in finally, so later steps
        // run with it off.
        Session.getInstance().setPs2App(true);
        try {
            app.playContextMedia("UI_MENU_BACK");
        } finally {
            Session.getInstance().setPs2App(false);
        }
        // The loop steps the host every 20 ms for one second of real time. That is long enough for
        // the 100 ms sound to end and its completion to be handled.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ui.host.step();
        }
    }

    /** J24: booths take the colours of a config set later, and their labels follow the map's scale. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void j24_boothsTakeANewConfigsColoursAndTheirLabelsFollowTheScale() {
        // The booth is a 200 by 100 rectangle at the origin. The view is built with a one-colour
        // config and then given a config that holds the booth and three colours.
        java.util.ArrayList<android.graphics.PointF> corners = new java.util.ArrayList<>(java.util.Arrays.asList(new android.graphics.PointF(0, 0),
                new android.graphics.PointF(200, 0), new android.graphics.PointF(200, 100), new android.graphics.PointF(0, 100)));
        com.evrorex.custommap.map.Exhibitor booth = new com.evrorex.custommap.map.Exhibitor(0, null, null, "7", "Acme", 3, false, corners, 1);
        com.evrorex.custommap.map.ExhibitionConfig first = new com.evrorex.custommap.map.ExhibitionConfig(new java.util.ArrayList<>(), 1, new android.graphics.Point(0, 0));
        first.setNormalColor1(new int[] {0xFF888888});
        CustomMapView view = new CustomMapView(org.robolectric.RuntimeEnvironment.getApplication(), first, 1);
        com.evrorex.custommap.map.ExhibitionConfig second = new com.evrorex.custommap.map.ExhibitionConfig(java.util.Collections.singletonList(booth), 1, new android.graphics.Point(0, 0));
        second.setNormalColor1(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF});
        view.setConfig(second);
        view.layout(0, 0, 400, 400);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // Pixel (5,5) lies inside the booth and must carry the last of the second config's three
        // colours. This shows that setConfig replaced the first config's colours.
        assertEquals(0xFF0000FF, bitmap.getPixel(5, 5));
        // at scale 2 the booth covers 400 x 200 pixels, and its label sits in its middle
        view.setScale(2);
        // Clearing to transparent makes sure that only pixels drawn at scale 2 are checked.
        bitmap.eraseColor(0);
        view.draw(new android.graphics.Canvas(bitmap));
        int left = 400, right = 0, top = 400, bottom = 0;
        // The scan stays 3 pixels inside the scaled booth's 400 by 200 area to skip its edges. Any
        // pixel that is not the fill colour counts as label. For example, label pixels spanning x
        // 170 to 230 give a centre of 200.
        for (int y = 3; y < 197; y++) {
            for (int x = 3; x < 397; x++) {
                if (bitmap.getPixel(x, y) != 0xFF0000FF) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertEquals(200, (left + right) / 2, 30);
        assertEquals(100, (top + bottom) / 2, 30);
    }
}
