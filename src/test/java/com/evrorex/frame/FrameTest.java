/*
 * Robolectric tests that request modules through RequestProcessor and check which fragment
 * container each one lands in, plus the toolbar colour, the logo and the window background. The
 * open helper looks a module up by route id in the Session singleton, requests it at a navigation
 * location and advances the host once. The tests then wait with host.runUntil on fragment or text
 * predicates. Each test changes the served sample before Host.launch, and the @After hook restores
 * it.
 */
package com.evrorex.frame;

import com.evrorex.SampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericDetailWebPageFragment;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J3 module routing and chrome. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * JUnit runs this after every test, failed ones included, so a change made through
     * serveChanged does not carry into later tests.
     */
    @After
    public void restoreServer() {
        SampleData.restore();
    }

    /**
     * The route id must exist in the loaded config, because the looked-up module goes into
     * RequestInfo without a null check.
     */
    private static void open(Host host, ABActivity main, String routeId, SLNavigationLocation nav) {
        Modules module = Session.getInstance().getModuleByRouteId(routeId);
        RequestProcessor.getInstance().request(main, new RequestInfo(module, nav));
        // Only one step runs here, so callers wait with runUntil for anything that loads later.
        host.step();
    }

    @Test
    public void modulesOpenInTheirSlotsWithTheirChrome() throws Exception {
        // Turns on enableGlobalBackground in the settings object before launch, since the
        // background assertion below depends on it.
        Path data = SampleData.serveChanged("config.json", c -> ((ObjectNode) c.get("settings")).put("enableGlobalBackground", true));
        Path nav = data.resolve("EVRX0033/packages/nav");
        Files.copy(nav.resolve("nav/explore.png"), nav.resolve("company_logo@2x.png"));
        Files.copy(nav.resolve("nav/tutorial_bg1.png"), nav.resolve("bg@2x.jpg"));
        Host host = Host.launch();
        ABActivity main = Frame.start(host);

        // toolbar colour, the company logo instead of the title
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The cast expects a ColorDrawable background. Any other drawable fails the test with a
        // ClassCastException rather than an assertion error.
        assertEquals(0xFF1565C0, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.company_logo_wrapper).getVisibility());
        assertNotNull(((ImageView) (View) main.findViewById(R.id.company_logo)).getDrawable());

        // a shell with required packages: loaded behind the progress dialog first, then the navigation slot
        open(host, main, "navgallery", SLNavigationLocation.unknown);
        // The progress dialog is awaited first because the gallery's packages load behind it. Only
        // after that are the gallery's rows, such as Red, expected in the navigation slot.
        host.runUntil(a -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 10_000);
        host.runUntil(a -> Frame.withText(a.findViewById(R.id.navigation_fragment_container), "Red") != null, 20_000);
        // the global background: bg@2x.jpg of the packages, cropped to the window
        assertTrue(main.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);

        // a detail and a detail popup beside the gallery; up empties the detail, then goes to the gallery's parent
        open(host, main, "about", SLNavigationLocation.detail);
        // Both requests use the about module, so only the location differs. detail fills the
        // detail container and detailpopup fills the popup container.
        host.runUntil(a -> detail(main) instanceof GenericDetailWebPageFragment, 20_000);
        open(host, main, "about", SLNavigationLocation.detailpopup);
        host.runUntil(a -> Frame.shows(a, R.id.detail_popup_fragment_container), 20_000);
        // The first up must leave an EmptyDetailFragment in the detail slot. The second must move
        // the navigation slot back to the parent shell, which is recognised by its Notes row.
        up(host, main);
        host.runUntil(a -> detail(main) instanceof EmptyDetailFragment, 20_000);
        up(host, main);
        host.runUntil(a -> Frame.withText(a.findViewById(R.id.navigation_fragment_container), "Notes") != null, 20_000);
    }

    /**
     * Returns null while no fragment is attached, and the instanceof checks in the waits treat
     * that null as not yet done.
     */
    private static Fragment detail(ABActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
    }

    /**
     * Simulates the toolbar's home button with a RoboMenuItem carrying android.R.id.home. It then
     * runs the host for a fixed span before the caller's next wait.
     */
    private static void up(Host host, ABActivity main) {
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        Frame.run(host, 300);
    }

    @Test
    public void aPulseScreenIsBuiltAgainWhenTheDeviceTurns() {
        // Renames the first sub-module's route to myPulse so the test can request it by that id.
        SampleData.serveChanged("config.json", c -> ((ObjectNode) c.get("modules").get(0).get("subModules").get(0)).put("routeId", "myPulse"));
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        // Keeps the starting shell fragment so the wait below can tell the pulse screen apart from
        // it.
        Fragment shell = main.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment_container);
        open(host, main, "myPulse", SLNavigationLocation.unknown);
        host.runUntil(a -> navigation(main) != null && navigation(main) != shell, 20_000);
        Fragment shown = navigation(main);
        // Copies the current configuration and changes only the orientation, then passes it
        // straight to onConfigurationChanged. The test passes only if a new fragment replaces the
        // one captured in shown.
        android.content.res.Configuration turned = new android.content.res.Configuration(main.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        main.onConfigurationChanged(turned);
        host.runUntil(a -> navigation(main) != null && navigation(main) != shown, 20_000);
    }

    private static Fragment navigation(ABActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment_container);
    }
}
