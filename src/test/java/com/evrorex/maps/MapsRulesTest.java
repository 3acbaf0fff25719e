/*
 * Covers the failure and consent paths behind the maps and media features, using MapsUi and the
 * helpers of MapsJobsTest. The tests check that the ticket scanner asks for the camera when
 * permission is missing and opens no camera, and that DVR live views report a wrong password and a
 * host that cannot be found. They also check that the districts map draws polygons and lists a
 * district's people on a tap, and that an outdated continent artwork package is fetched only after
 * the user accepts.
 */
package com.evrorex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import com.evrorex.R;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules and error paths the maps and media jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapsRulesTest {

    @Test
    public void scannerWithoutTheCameraPermissionAsksForIt() {
        MapsUi ui = MapsUi.launch();
        ui.tap("Scan a ticket");
        ui.until(a -> MapsJobsTest.scanner(a) != null && MapsJobsTest.scanner(a).getView() != null);
        // The shadow records the last permission request. It must include the camera, and the
        // scanner must not have opened a camera.
        assertTrue(Arrays.asList(shadowOf(ui.main).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.CAMERA));
        assertNull(MapsJobsTest.camera(MapsJobsTest.scanner(ui.main)));
    }

    @Test
    public void dvrLiveViewReportsAWrongPasswordAndAnUnknownHost() {
        MapsUi ui = MapsUi.launch();
        ui.tap("DVR cameras");
        ui.button("Add").performClick();
        ui.fillDvr("Wrong password", "127.0.0.1", "18080", "admin", "0000");
        ui.button("Add").performClick();
        ui.fillDvr("Nowhere", "nosuchhost.invalid", "18080", "admin", "1234");
        ui.tapText("Wrong password");
        assertEquals("Authentication fail.", dialogMessage(ui));
        // Each error dialog is dismissed, so dialogMessage waits for the next step's dialog and
        // does not read this one again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ui.tapText("Nowhere");
        assertEquals("Host not founded.", dialogMessage(ui));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ui.home();
    }

    @Test
    public void aRegionsEarthMapDrawsItsDistrictsAndATapInOneListsItsPeople() {
        MapsUi ui = MapsUi.launch();
        ui.tap("Districts");
        ui.until(a -> MapsJobsTest.earthmap(a) != null && MapsJobsTest.earthmap(a).getMap() != null
                && MapsJobsTest.earthmap(a).getMap().getPolygons().size() == 2);
        // The districts are drawn as exactly two polygons, and no markers are placed.
        assertEquals(0, MapsJobsTest.earthmap(ui.main).getMap().getMarkers().size());
        // a person in the list: the map moves to where she lives, in the north district
        ui.tapRow("Anna Keller");
        // The wait needs the map to be shown and centred on the chosen person's latitude. Only
        // then does a tap at the surface's centre land inside that district.
        View surface = MapsJobsTest.earthmap(ui.until(a -> MapsJobsTest.earthmap(a).getMapFragment().getView().isShown()
                && MapsJobsTest.earthmap(a).getMap().getCameraPosition().target.latitude == 47.392)).getMapFragment().getView();
        float x = surface.getWidth() / 2f;
        float y = surface.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The tap's dialog is read as the latest dialog of any kind. Its title names the district,
        // and its rows list that district's people.
        AlertDialog people = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("North District", shadowOf(people).getTitle().toString());
        assertEquals(2, people.getListView().getAdapter().getCount());
        assertEquals("Anna Keller", people.getListView().getAdapter().getItem(0).toString());
        people.dismiss();
    }

    private static String dialogMessage(MapsUi ui) {
        // the dialog of an earlier step was dismissed; this step's may already be showing
        ui.until(a -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void anOldContinentArtworkPackageIsDownloadedOnlyWhenTheUserAgrees() {
        MapsUi ui = MapsUi.launch();
        // the artwork package on the device is older than the server's
        IOHelper.writeSharedPreferences("PACKAGE_VERSION_maps", "0");
        ui.tap("Continents");
        ui.tapRow("Emerald");
        Activity selector = ui.until(a -> a != ui.main && MapsUi.shows(a, "Indar"));
        MapsUi.find(selector.getWindow().getDecorView(), "Indar").performClick();
        ui.until(a -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ConfigHelper.localize("download_large_map_message"), shadowOf(ask).getMessage().toString());
        // Declining returns to the continent selector and leaves the stored version at 0, which
        // shows that nothing was downloaded.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity back = ui.until(a -> MapsUi.shows(a, "Indar") && MapsUi.shows(a, "Amerish"));
        assertEquals("0", IOHelper.getSharedPreferences("PACKAGE_VERSION_maps", ""));
        MapsUi.find(back.getWindow().getDecorView(), "Indar").performClick();
        // A new dialog, distinct from the declined one, must be showing. Each attempt asks again.
        ui.until(a -> ShadowAlertDialog.getLatestAlertDialog() != ask && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ui.until(a -> a.findViewById(R.id.map) != null && a.findViewById(R.id.map).getVisibility() == View.VISIBLE);
        // After the user accepts, the map opens and the stored version becomes 1, which shows that
        // the package was fetched.
        assertEquals("1", IOHelper.getSharedPreferences("PACKAGE_VERSION_maps", ""));
    }
}
