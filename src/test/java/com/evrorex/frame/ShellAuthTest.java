/*
 * Checks the shell grid's auth row. Tapping Log in goes through Frame.login and the row then reads
 * Log out, and tapping that logs out again, with AuthHelper.isLoggedIn checked after each step.
 */
package com.evrorex.frame;

import static org.junit.Assert.assertTrue;

import android.view.View;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.ui.activities.ABActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        // The row is looked up on host.front() rather than main, because the wait above accepted
        // whichever ABActivity is in front after login.
        ABActivity now = (ABActivity) host.front();
        Frame.row(nav(now), "Log out").performClick();
        host.runUntil(a -> Frame.withText(nav((ABActivity) a), "Log in") != null, 30_000);
        assertTrue(!AuthHelper.isLoggedIn());
    }
}
