/*
 * Checks the bottom tab bar: its labels, and that each tab opens its module. A tab whose module
 * requires auth must open the login screen with a toast and continue to its module after login. A
 * tab with an unknown active icon must still be shown. Tabs are taken by index from the parent of
 * the bottom_navigation_container view.
 */
package com.evrorex.frame;

import com.evrorex.SampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J4 the bottom tab bar. */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

    @After
    public void restoreServer() {
        SampleData.restore();
    }

    /**
     * The tabs must be direct children of that parent in layout order. The index is not
     * range-checked, so a missing tab gives null and the following click throws.
     */
    private static View tab(ABActivity main, int index) {
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.bottom_navigation_container).getParent();
        return bar.getChildAt(index);
    }

    @Test
    public void tabsOpenTheirModulesAndAnAuthTabAsksForLogin() throws Exception {
        // Marks the second top module as requiring auth, which makes tab 1 the gated tab.
        SampleData.serveChanged("parts/nav.json", c -> ((ObjectNode) c.get("topModules").get(1)).put("requiresAuth", true));
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        List<String> bar = Frame.texts(main.findViewById(R.id.bottom_navigation));
        assertTrue(bar.toString(), bar.contains("Explore") && bar.contains("Info"));

        tab(main, 0).performClick();
        host.runUntil(a -> Frame.withText(a.findViewById(R.id.navigation_fragment_container), "Say hello") != null, 20_000);
        tab(main, 1).performClick();
        host.runUntil(AuthActivity.class, 20_000);
        assertEquals("Please log in to continue.", ShadowToast.getTextOfLatestToast());

        // after login the web page tab; then the shell tab shows its rows again
        Frame.login(host);
        // After login, the current module must be navinfo and the detail container must show,
        // since this tab's page opens there.
        host.runUntil(a -> "navinfo".equals(Session.getInstance().getCurrentModule().getRouteId()) && Frame.shows(a, R.id.detail_fragment_container), 20_000);
        tab(main, 0).performClick();
        host.runUntil(a -> Frame.withText(a.findViewById(R.id.navigation_fragment_container), "Say hello") != null, 20_000);
        // Once the shell tab is back, the navigation pane must be visible again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_pane_container).getVisibility());
    }

    /** A tab whose active icon is not among the app's images still gets its tab. */
    @Test
    public void aTabWithAnUnknownActiveIconIsShown() {
        // Points the first tab's active icon at a file name; the test expects the tab to be shown
        // anyway.
        SampleData.serveChanged("parts/nav.json", c -> ((ObjectNode) c.get("topModules").get(0)).put("tabIconActive", "nav/tab_explore_on.png"));
        ABActivity main = Frame.start(Host.launch());
        List<String> bar = Frame.texts(main.findViewById(R.id.bottom_navigation));
        assertTrue(bar.toString(), bar.contains("Explore") && bar.contains("Info"));
    }
}
