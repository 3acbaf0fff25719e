/*
 * Checks how shells render and navigate. It covers the starting grid with icons, the navmenu list
 * with its category headers and the navgallery custom grid, then taps rows to follow sub-modules.
 * The open helper requests a route at the unknown location and waits until the navigation
 * container shows and the Session's current module has that route id. Row and text lookups go
 * through Frame on the navigation container's view.
 */
package com.evrorex.frame;

import com.evrorex.SampleData;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5 the shell menu. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @After
    public void restoreServer() {
        SampleData.restore();
    }

    private static View nav(android.app.Activity main) {
        return main.findViewById(R.id.navigation_fragment_container);
    }

    private static void open(Host host, ABActivity main, String routeId) {
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleByRouteId(routeId), SLNavigationLocation.unknown));
        // The route id check is what ties the wait to this request, since the navigation container
        // may already show the previous shell.
        host.runUntil(a -> Frame.shows(a, R.id.navigation_fragment_container)
                && routeId.equals(Session.getInstance().getCurrentModule().getRouteId()), 20_000);
    }

    @Test
    public void shellsListCategoriesIconsAndTitlesAndTheirRowsOpenSubModules() {
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        // grid: titles and icons
        View news = Frame.row(nav(main), "News");
        assertNotNull(((ImageView) news.findViewById(R.id.shell_image)).getDrawable());
        // list with categories
        open(host, main, "navmenu");
        List<String> shown = Frame.texts(nav(main));
        // The assertion message lists every text found, so a failure shows what the list held.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Actions", "Say hello", "More", "Open the news")));
        // custom grid
        open(host, main, "navgallery");
        assertNotNull(((ImageView) Frame.row(nav(main), "Green").findViewById(R.id.shell_image)).getDrawable());
        // a tap on a row opens its sub-module: Green switches to the Explore list
        Frame.row(nav(main), "Green").performClick();
        host.runUntil(a -> Frame.withText(nav(main), "Open the news") != null, 20_000);
        Frame.row(nav(main), "Open the news").performClick();
        host.runUntil(a -> Frame.withText(nav(main), "Spring update") != null, 20_000);
    }
}
