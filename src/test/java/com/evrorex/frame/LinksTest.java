/*
 * Tests deep-link routing in four ways. A link is stored on ABApplication before launch, links are
 * passed to WebIntentHelper.routeWebIntent while the main activity runs, a login-gated link
 * continues after Frame.login, and the manifest is checked for where a browsable VIEW intent
 * resolves. The waits check Session state, meaning the current story's title or the current
 * module's route id, rather than views. routeWebIntent's boolean result is asserted for forms that
 * must or must not be routed.
 */
package com.evrorex.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.SampleData;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.WebIntentHelper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7 deep links. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * String.valueOf turns a missing title into the text null, so comparisons simply fail to
     * match. Callers must check getCurrentStory for null first, as the predicate below does.
     */
    private static String title() {
        return String.valueOf(Session.getInstance().getCurrentStory().getData().get("title"));
    }

    @Test
    public void deepLinksOpenModuleAndStoryAndLoginGatedOnesContinueAfterLogin() {
        // a link the app was opened with (as a push notification hands it over)
        ABApplication.setRequestedLink("evrorex://switchToDetail/news/id/3");
        Host host = Host.launch();
        ABActivity main = host.runUntil(ABActivity.class, 60_000);
        host.runUntil(a -> Session.getInstance().getCurrentStory() != null && "Community meetup".equals(title()), 30_000);
        assertEquals("news", Session.getInstance().getCurrentModule().getRouteId());

        // <webId>-<itemId>: the story whose identifier gives that item id
        String itemId = AnalyticsHelper.getItemIdString(Session.getInstance().getFeedInfo().getStory(1).getIdentifier());
        WebIntentHelper.getInstance().routeWebIntent(main, Uri.parse("http://127.0.0.1/app/news-" + itemId));
        host.runUntil(a -> "Spring update".equals(title()), 30_000);

        // an unknown module or a wrong form is not routed
        assertFalse(WebIntentHelper.getInstance().routeWebIntent(main, Uri.parse("evrorex://switchToModule/nosuch")));
        assertFalse(WebIntentHelper.getInstance().routeWebIntent(main, Uri.parse("evrorex://switchToDetail/news/id")));
        assertTrue(WebIntentHelper.getInstance().routeWebIntent(main, Uri.parse("evrorex://switchToModule/navgallery")));
        host.runUntil(a -> Frame.withText(a.findViewById(R.id.navigation_fragment_container), "Red") != null, 30_000);

        // a login-gated module: login first, then the module
        WebIntentHelper.getInstance().routeWebIntent(main, Uri.parse("evrorex://switchToModule/members"));
        // Login is completed right after the gated link is routed, and the wait then checks that
        // routing continued to members.
        Frame.login(host);
        host.runUntil(a -> "members".equals(Session.getInstance().getCurrentModule().getRouteId()), 30_000);

        // a link from another app (a browser, a mail) opens the splash, which reads it from the intent's data
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("evrorex://switchToModule/navgallery")).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity only matches the intent against the manifest's filters. Nothing is
        // started, so the splash's reading of the data is not exercised here.
        assertEquals(SplashActivity.class.getName(), main.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    @Test
    public void aLinkToAModuleWithoutAnAuthFlagOpensIt() {
        // putNull keeps the requiresAuth key but sets it to JSON null on the first sub-module.
        SampleData.serveChanged("parts/nav.json", c -> ((ObjectNode) c.get("modules").get(0).get("subModules").get(0)).putNull("requiresAuth"));
        try {
            Host host = Host.launch();
            ABActivity main = host.runUntil(ABActivity.class, 60_000);
            assertTrue(WebIntentHelper.getInstance().routeWebIntent(main, Uri.parse("evrorex://switchToModule/navhello")));
            host.step();
            assertEquals("Hello from Explore", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } finally {
            SampleData.restore();
        }
    }
}
