/*
 * Runs on a wide landscape configuration and checks the home detail named by the first module's
 * homeViewRouteId. That detail must open in the detail container beside the shell grid. The served
 * config sets homeViewRouteId to news before launch. The test then waits for a
 * GenericDetailFragment that is not an EmptyDetailFragment, and checks its module, the current
 * story's title and the grid's Notes row.
 */
package com.evrorex.frame;

import com.evrorex.SampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.view.View;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J5 the home detail beside the shell on a wide screen. */
@RunWith(RobolectricTestRunner.class)
public class ShellWideTest {

    @After
    public void restoreServer() {
        SampleData.restore();
    }

    private static View nav(android.app.Activity main) {
        return main.findViewById(R.id.navigation_fragment_container);
    }

    private static Fragment detail(ABActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
    }

    @Test
    @Config(qualifiers = "w820dp-h1180dp-land")
    public void homeDetailOpensBesideTheShellOnAWideScreen() throws Exception {
        SampleData.serveChanged("config.json", c -> ((ObjectNode) c.get("modules").get(0).get("genericDictionary")).put("homeViewRouteId", "news"));
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        // the first story of the news beside the grid
        host.runUntil(a -> detail(main) instanceof GenericDetailFragment && !(detail(main) instanceof EmptyDetailFragment), 30_000);
        assertEquals("news", ((GenericDetailFragment) detail(main)).getModule().getRouteId());
        assertEquals("Welcome to Evrorex", Session.getInstance().getCurrentStory().getData().get("title"));
        assertNotNull(Frame.withText(nav(main), "Notes"));
    }
}
