/*
 * Checks the toolbar of the navmenu and news modules. It covers which configured buttons become
 * menu items, what tapping them does, the options prompt, the title shown without a company logo,
 * and the search view that filters the news list. Extra buttons are added to the served nav config
 * before launch. open requests a module and waits for one of its texts, and tap finds a menu item
 * by title and performs it through MenuBuilder as the overflow menu would.
 */
package com.evrorex.frame;

import com.evrorex.SampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import com.evrorex.Host;
import com.evrorex.R;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J6 toolbar buttons of the module's button set, a prompt-options button, the action-bar search. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    @After
    public void restoreServer() {
        SampleData.restore();
    }

    private static View nav(ABActivity main) {
        return main.findViewById(R.id.navigation_fragment_container);
    }

    /**
     * The wait is on a text from the new module, and a further fixed run follows before the caller
     * reads the toolbar.
     */
    private static void open(Host host, ABActivity main, String routeId, String shown) {
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleByRouteId(routeId), SLNavigationLocation.unknown));
        host.runUntil(a -> Frame.withText(nav(main), shown) != null, 20_000);
        Frame.run(host, 500);
    }

    /** A tap on the menu item, as the toolbar's overflow menu hands it on. */
    private static void tap(Host host, Menu menu, String title) {
        // Taps the first item whose title matches. If none matches, the helper fails with an
        // AssertionError naming the title.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                // One step lets the item's toast or dialog appear before the caller checks it.
                host.step();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void buttonsRunTheirActionsAndSearchFiltersTheList() throws Exception {
        // two more buttons the menu leaves out: an unknown action without items, and one without an image
        SampleData.serveChanged("parts/nav.json", c -> {
            // Both added buttons use location listNavBar. The first has an image but an unknown
            // action, and the second has a known action but no image; neither is expected in the
            // menu.
            ArrayNode buttons = (ArrayNode) c.get("settings").get("buttonSettings").get("navButtons").get("buttonConfiguration");
            buttons.addObject().put("title", "Unknown").put("action", "evrorex://nosuchaction").put("location", "listNavBar")
                    .put("normalImageName", "nav/button_hello.png");
            buttons.addObject().put("title", "No image").put("action", "evrorex://toast/x").put("location", "listNavBar");
        });
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        open(host, main, "navmenu", "Say hello");
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // without a company logo the toolbar shows the module's title
        assertEquals("Explore", String.valueOf(toolbar.getTitle()));
        Menu menu = toolbar.getMenu();
        // Exactly two items must remain, Hello and Options, so both added buttons are left out.
        assertEquals(2, menu.size());
        tap(host, menu, "Hello");
        assertEquals("Hello from the toolbar", ShadowToast.getTextOfLatestToast());
        tap(host, menu, "Options");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = prompt.getListView();
        assertEquals(2, items.getAdapter().getCount());
        // Clicks the second prompt entry. performItemClick needs a row view, so getView builds it
        // from the adapter.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, items.getItemIdAtPosition(1));
        host.step();
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());

        // the news list: typing in the action-bar search filters it
        open(host, main, "news", "Spring update");
        menu = toolbar.getMenu();
        SearchView search = null;
        // Scans every item for a SearchView action view. If there are several, the last one is
        // used; if there are none, search stays null and the assertion fails.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof SearchView) search = (SearchView) menu.getItem(i).getActionView();
        }
        assertNotNull(search);
        // Submitting meetup must remove Spring update from the list while Community meetup stays.
        search.setQuery("meetup", true);
        host.runUntil(a -> Frame.withText(nav(main), "Spring update") == null, 20_000);
        assertNotNull(Frame.withText(nav(main), "Community meetup"));
        // the open search's magnifier takes the toolbar's text colour, as the search button does
        android.graphics.ColorFilter tint = ((android.widget.ImageView) search.findViewById(R.id.search_button)).getColorFilter();
        assertNotNull(tint);
        assertEquals(tint, ((android.widget.ImageView) search.findViewById(R.id.search_mag_icon)).getColorFilter());
    }
}
