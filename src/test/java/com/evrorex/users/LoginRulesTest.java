package com.evrorex.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import com.evrorex.Host;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.stubs.StandInServer;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.helpers.WebIntentHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restore() {
        StandInServer.start(Users.DATA);
    }

    private static void waitForMembers(Host host) {
        host.runUntil(a -> a instanceof ABActivity && Session.getInstance().getCurrentModule() != null
                && Session.getInstance().getCurrentModule().getModuleId() == 301, 20_000);
    }

    @Test
    public void afterLoginTheInterruptedRequestRouteOrUniverseOpens() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);

        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(301), SLNavigationLocation.unknown));
        Users.logIn(host, "alice", "wonderland");
        waitForMembers(host);

        for (String link : new String[] {"evrorex://switchToModule/members", "evrorex://universe/members"}) {
            AuthHelper.logout(main, null);
            RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(1), SLNavigationLocation.unknown));
            host.runUntil(a -> Session.getInstance().getCurrentModule().getModuleId() == 1, 10_000);
            WebIntentHelper.getInstance().routeWebIntent(main, Uri.parse(link));
            Users.logIn(host, "bob", "builder");
            waitForMembers(host);
            assertEquals("member,editor", com.evrorex.service.util.IOHelper.getSharedPreferences("auth_roles", ""));
        }
    }
}
