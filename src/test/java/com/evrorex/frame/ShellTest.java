package com.evrorex.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.stubs.StandInServer;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J4 bottom tab bar, J5 shell menu, J6 toolbar buttons and the action-bar search. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @After
    public void restoreServer() {
        StandInServer.start(Frame.DATA);
    }

    private static View nav(ABActivity main) {
        return main.findViewById(R.id.navigation_fragment_container);
    }

    private static void open(Host host, ABActivity main, String routeId) {
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleByRouteId(routeId), SLNavigationLocation.unknown));
        host.runUntil(a -> Frame.shows(a, R.id.navigation_fragment_container)
                && routeId.equals(Session.getInstance().getCurrentModule().getRouteId()), 20_000);
    }

    private static View tab(ABActivity main, int index) {
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.bottom_navigation_container).getParent();
        return bar.getChildAt(index);
    }

    @Test
    public void tabsOpenTheirModulesAndAnAuthTabAsksForLogin() throws Exception {
        Frame.serveChanged("parts/nav.json", c -> ((ObjectNode) c.get("topModules").get(1)).put("requiresAuth", true));
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        List<String> bar = Frame.texts(main.findViewById(R.id.bottom_navigation));
        assertTrue(bar.toString(), bar.contains("Explore") && bar.contains("Info"));

        tab(main, 0).performClick();
        host.runUntil(a -> Frame.withText(nav(main), "Say hello") != null, 20_000);
        tab(main, 1).performClick();
        host.runUntil(AuthActivity.class, 20_000);
        assertEquals("Please log in to continue.", ShadowToast.getTextOfLatestToast());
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

    @Test
    public void authRowOfTheGridLogsInAndOut() {
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        Frame.row(nav(main), "Log in").performClick();
        Frame.login(host);
        host.runUntil(a -> a instanceof ABActivity && Frame.withText(nav(a), "Log out") != null, 30_000);
        assertTrue(AuthHelper.isLoggedIn());

        ABActivity now = (ABActivity) host.front();
        Frame.row(nav(now), "Log out").performClick();
        host.runUntil(a -> Frame.withText(nav((ABActivity) a), "Log in") != null, 30_000);
        assertTrue(!AuthHelper.isLoggedIn());
    }

    @Test
    @Config(qualifiers = "w820dp-h1180dp-land")
    public void homeDetailOpensBesideTheShellOnAWideScreen() throws Exception {
        Frame.serveChanged(c -> ((ObjectNode) c.get("modules").get(0).get("genericDictionary")).put("homeViewRouteId", "news"));
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        host.runUntil(a -> Frame.withText(a.findViewById(R.id.detail_fragment_container), "Welcome to Evrorex") != null, 30_000);
        assertNotNull(Frame.withText(nav(main), "Notes"));
    }

    @Test
    public void toolbarButtonsRunTheirActionsAndSearchFiltersTheList() {
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        open(host, main, "navmenu");
        Frame.run(host, 500);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(item(menu, "Hello").getItemId(), 0);
        assertEquals("Hello from the toolbar", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(item(menu, "Options").getItemId(), 0);
        host.step();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = prompt.getListView();
        assertEquals(2, items.getAdapter().getCount());
        items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
        host.step();
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());

        // the news list: typing in the action-bar search filters it
        open(host, main, "news");
        host.runUntil(a -> Frame.withText(nav(main), "Spring update") != null, 20_000);
        Frame.run(host, 500);
        menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        SearchView search = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof SearchView) search = (SearchView) menu.getItem(i).getActionView();
        }
        assertNotNull(search);
        search.setQuery("meetup", true);
        host.runUntil(a -> Frame.withText(nav(main), "Spring update") == null, 20_000);
        assertNotNull(Frame.withText(nav(main), "Community meetup"));
    }

    private static android.view.MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }
}
