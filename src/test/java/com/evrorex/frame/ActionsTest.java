/*
 * Tests of ActionHandler actions on the frame screen. Every action goes through act, which passes
 * main and no module to handleAction and then runs one step. The results are read from toasts,
 * shared preferences, the session's current module and story, the global dictionary, dialogs, and
 * the fragment in the detail container. moduleActions runs against a served nav.json whose third
 * submenu entry has an empty genericAction, and the After method restores the served data after
 * each test. In moduleActions the steps build on one another: the module switched to, the story
 * pushed and the module created all feed the checks that follow.
 */
package com.evrorex.frame;

import com.evrorex.SampleData;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.activities.ABActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericDetailWebPageFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J9 the other actions of ActionHandler. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * Set by each test before act is called; act, navShows and detail read them.
     */
    private Host host;
    private ABActivity main;

    @After
    public void restoreServer() {
        SampleData.restore();
    }

    private void act(String action) {
        ActionHandler.getInstance().handleAction(main, null, action);
        // One step runs the work the action posts; slower effects are awaited with runUntil.
        host.step();
    }

    private boolean navShows(String text) {
        // withText returns null when no visible text view in the navigation container shows that
        // text.
        return Frame.withText(main.findViewById(R.id.navigation_fragment_container), text) != null;
    }

    private void runUntilNavShows(String text) {
        host.runUntil(a -> navShows(text), 20_000);
    }

    @Test
    public void moduleActions() throws Exception {
        // "Choose an option" as a generic action module without an action
        SampleData.serveChanged("parts/nav.json", c -> ((ObjectNode) c.get("modules").get(0).get("subModules").get(2)
                .get("genericDictionary")).put("genericAction", ""));
        host = Host.launch();
        main = Frame.start(host);

        act("evrorex://toast/Hi%20there");
        assertEquals("Hi there", ShadowToast.getTextOfLatestToast());
        act("evrorex://switchToModule/nosuch");
        assertEquals("Module nosuch is not defined.", ShadowToast.getTextOfLatestToast());
        act("evrorex://switchToModule/navgallery");
        runUntilNavShows("Red");
        // the gallery's first-load action ran once, and only once
        assertEquals("Pick a colour", ShadowToast.getTextOfLatestToast());
        // This shared preference flag is what keeps the action from running again on the second
        // switch to the gallery below.
        assertEquals("true", IOHelper.getSharedPreferences("MODULE_110_FIRST_LOAD_ACTION_EXECUTED", ""));
        act("evrorex://pushModule/navmenu");
        runUntilNavShows("Say hello");
        // The toast log is cleared so the count below sees only toasts from the second visit to
        // the gallery.
        ShadowToast.reset();
        act("evrorex://switchToModule/navgallery");
        runUntilNavShows("Red");
        assertEquals(0, ShadowToast.shownToastCount());
        act("evrorex://jumpToMapItem/navmenu");
        runUntilNavShows("Say hello");

        // a genericaction module: its action, with its dictionary's values, runs on a tap
        Frame.row(main.findViewById(R.id.navigation_fragment_container), "Say hello").performClick();
        host.step();
        assertEquals("Hello from Explore", ShadowToast.getTextOfLatestToast());
        // one without an action does nothing
        Frame.row(main.findViewById(R.id.navigation_fragment_container), "Choose an option").performClick();
        host.step();
        // The current module is still navmenu, so the empty action neither switched nor pushed a
        // module.
        assertEquals("navmenu", Session.getInstance().getCurrentModule().getRouteId());

        // promptOptions lists its items; one runs its action
        act("evrorex://promptOptions/Choose/Gallery%257Cnav%252Fgrid_red.png%257Cevrorex%253A%252F%252FswitchToModule%252Fnavgallery/Say%2520hi%257C%257Cevrorex%253A%252F%252Ftoast%252FHi%252520there");
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Two options were encoded, so the list holds two rows; the first switches to navgallery.
        assertEquals(2, options.getAdapter().getCount());
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, options.getItemIdAtPosition(0));
        runUntilNavShows("Red");

        // pullFromModule: the story with that key opens in the detail; showList empties the detail
        act("evrorex://pullFromModule/news/id/2");
        host.runUntil(a -> Session.getInstance().getCurrentStory() != null
                && "Spring update".equals(Session.getInstance().getCurrentStory().getData().get("title")), 20_000);
        // A fragment that is neither null nor EmptyDetailFragment means a story detail took the
        // detail container.
        host.runUntil(a -> !(detail() instanceof EmptyDetailFragment) && detail() != null, 20_000);
        act("evrorex://showList");
        host.runUntil(a -> detail() instanceof EmptyDetailFragment, 20_000);
        // popoverModule: the page opens over the list, in the detail column
        act("evrorex://popoverModule/about/x");
        host.runUntil(a -> detail() instanceof GenericDetailWebPageFragment, 20_000);
        act("evrorex://pushDetail/news/id/1");
        host.runUntil(a -> "Welcome to Evrorex".equals(Session.getInstance().getCurrentStory().getData().get("title")), 20_000);

        // the story and a value go to the global dictionary
        act("evrorex://saveStoryToGlobalDictionary/picked");
        act("evrorex://saveValueToGlobalDictionary/greeting/Hola%20amigo");
        Map<String, Object> global = Session.getInstance().getConfig().getSettings().getGenericDictionary();
        assertEquals("Welcome to Evrorex", ((Map<?, ?>) global.get("picked")).get("title"));
        assertEquals("Hola amigo", global.get("greeting"));

        // createNewModule: a temporary feed module opens
        act("evrorex://createNewModule/genericfeed/http%3A%2F%2F127.0.0.1%3A18080%2Ffiles%2FEVRX0033%2Ffeeds%2Fnews.json/Temp/Temporary%20news/0/JSON/1");
        // The module built by createNewModule carries id -1; Spring update in the navigation shows
        // that its feed loaded.
        host.runUntil(a -> Session.getInstance().getCurrentModule().getModuleId() == -1 && navShows("Spring update"), 20_000);

        // launchModalModule is for PS2 apps only: nothing changes here
        act("evrorex://launchModalModule/navmenu");
        host.step();
        // The id is still -1, so the temporary module stayed current.
        assertEquals(-1, Session.getInstance().getCurrentModule().getModuleId());
    }

    private android.support.v4.app.Fragment detail() {
        // Returns whatever fragment sits in the detail container, EmptyDetailFragment once
        // showList has run.
        return main.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
    }

    @Test
    public void createNewModuleWithTooFewPartsDoesNothing() {
        host = Host.launch();
        main = Frame.start(host);
        String before = Session.getInstance().getCurrentModule().getRouteId();
        // Only four segments follow the action name, where the working call in moduleActions
        // passes seven, and the current module must stay the same.
        act("evrorex://createNewModule/genericfeed/Temp/Temporary%20news/0");
        assertEquals(before, Session.getInstance().getCurrentModule().getRouteId());
    }
}
