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

/** J5 the auth row of the shell grid. */
@RunWith(RobolectricTestRunner.class)
public class ShellAuthTest {

    private static View nav(android.app.Activity main) {
        return main.findViewById(R.id.navigation_fragment_container);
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
}
