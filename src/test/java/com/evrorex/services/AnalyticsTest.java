package com.evrorex.services;

import com.evrorex.SampleData;
import static com.evrorex.services.Services.awaitHits;
import static com.evrorex.services.Services.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import com.crashlytics.android.Crashlytics;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.ABActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.stubs.StandInServer;
import com.flurry.android.FlurryAgent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Host host;

    @After
    public void tearDown() {
        // Services.close returns at once on a null host, so this also works after a test has
        // already closed the app and set host to null.
        Services.close(host);
        SampleData.restore();
    }

    /** J34: opening, module and detail views, events and downloads reach Piwik and Flurry with the session's values. */
    @Test
    public void eventsReachPiwikAndFlurry() throws Exception {
        // settings of their own, so these providers are new to the app in this JVM
        SampleData.serveChanged("parts/ads.json", ads -> {
            ((ObjectNode) ads.path("analytics").get(0)).put("apiSiteId", "8").put("apiKey", "k8");
            ((ObjectNode) ads.path("analytics").get(1)).put("apiKey", "FLURRY-8");
        });
        // Both records are emptied so that only this launch counts; the Closed check at the end
        // asserts exactly one hit.
        Services.clearHits();
        FlurryAgent.clearLoggedEvents();
        host = Host.launch();
        ABActivity main = host.runUntil(ABActivity.class, 60_000);
        // get(0) cannot fail here, because awaitHits runs the app until the query has at least one
        // hit.
        JsonNode opened = awaitHits(host, "idsite=8&e_c=App&e_a=Opened").get(0);
        // cvar comes back as text, so each custom variable is matched as its JSON pair, e.g.
        // ["Locale","en-US"], whatever the order of the pairs.
        String cvar = opened.path("cvar").asText();
        assertTrue(cvar, cvar.contains("[\"App Code\",\"EVRX0033\"]") && cvar.contains("[\"Revision\",\"7.0.1\"]")
                && cvar.contains("[\"Locale\",\"en-US\"]") && cvar.contains("[\"Version\",\"7.0.1\"]"));
        assertEquals("k8", opened.path("token_auth").asText());

        Services.open(main, "sponsornews", SLNavigationLocation.list);
        JsonNode module = awaitHits(host, "idsite=8&action_name=en-US/sponsors/sponsornews/sponsornews").get(0);
        assertTrue(module.path("cvar").asText(), module.path("cvar").asText().contains("[\"Feed Title\",\"Sponsor headlines\"]"));
        host.runUntil(a -> { ListView l = a.findViewById(R.id.genericfeed_ListView); return l != null && l.getAdapter() != null && l.getChildCount() > 0; }, 20_000);
        ListView list = (ListView) main.findViewById(R.id.genericfeed_ListView);
        // Tapping the first feed row opens its detail, whose view hit is awaited on the next line.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        awaitHits(host, "idsite=8&action_name=en-US/sponsors/sponsornews/welcome-to-evrorex/sponsornews-1");

        Services.open(main, "userguide", SLNavigationLocation.list);
        awaitHits(host, "idsite=8&download=http://127.0.0.1:18080/files/EVRX0033/auth/guide.pdf");


        List<String> flurry = new ArrayList<>();
        for (FlurryAgent.LoggedEvent e : FlurryAgent.getLoggedEvents()) flurry.add(e.getName());
        assertTrue(flurry.toString(), flurry.containsAll(List.of("App:Opened", "Module Viewed", "Detail Viewed", "Download")));
        // flurry was filled in the same order as getLoggedEvents, so its index picks the first
        // Detail Viewed event; containsAll above already proved that the event is there.
        Map<String, String> params = FlurryAgent.getLoggedEvents().get(flurry.indexOf("Detail Viewed")).getParams();
        assertEquals("en-US/sponsors/sponsornews/welcome-to-evrorex/sponsornews-1", params.get("Path"));
        assertEquals("EVRX0033", params.get("App Code"));

        // the user leaves the app: its close reaches both
        Services.close(host);
        // Nulling host keeps tearDown from closing it a second time.
        host = null;
        // awaitHits needs a running host, so once the app is closed this polls the server every 50
        // ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10_000; hits("idsite=8&e_c=App&e_a=Closed").isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertEquals(1, hits("idsite=8&e_c=App&e_a=Closed").size());
        // App:Closed must be the very last event Flurry logged.
        assertEquals("App:Closed", FlurryAgent.getLoggedEvents().get(FlurryAgent.getLoggedEvents().size() - 1).getName());
    }

    /** J36: the revision and the app's id reach the crash reporter when the app starts and builds its screen. */
    @Test
    public void revisionReachesTheCrashReporter() {
        host = Host.launch();
        host.runUntil(ABActivity.class, 60_000);
        assertEquals("7.0.1", Crashlytics.getKeys().get("Revision"));
        assertEquals("EVRX0033", Crashlytics.getKeys().get("AppId"));
    }

    /** J36: a failure the app catches (its configuration can't be loaded on a first start) reaches the crash reporter. */
    @Test
    public void caughtFailureReachesTheCrashReporter() throws Exception {
        // The server serves an empty temp directory, so a first start finds no app configuration
        // to load.
        StandInServer.start(Files.createTempDirectory("no-apps"));
        // The count is taken as a baseline, because logged exceptions stay from earlier tests in
        // the JVM.
        int before = Crashlytics.getLoggedExceptions().size();
        host = Host.launch();
        // An alert dialog is the sign that the app has met the failed load.
        host.runUntil(a -> ShadowAlertDialog.getLatestAlertDialog() != null, 60_000);
        List<Throwable> logged = Crashlytics.getLoggedExceptions();
        assertTrue(logged.toString(), logged.size() > before && logged.get(logged.size() - 1) instanceof ABSystemException);
    }

    /** J34: a Piwik address with a query of its own keeps it, and the hit's params follow it. */
    @Test
    public void piwikAddressWithAQueryGetsTheHits() {
        SampleData.serveChanged("parts/ads.json", ads -> ((ObjectNode) ads.path("analytics").get(0))
                .put("apiSiteId", "9").put("apiKey", "k9").put("apiUrl", StandInServer.baseUrl() + "ads/EVRX0033/piwik.php?src=app"));
        Services.clearHits();
        host = Host.launch();
        host.runUntil(ABActivity.class, 60_000);
        assertEquals("app", awaitHits(host, "idsite=9&e_c=App&e_a=Opened").get(0).path("src").asText());
    }

    /** The helpers' rules behind the services: the query of a link, the slug of a path, trimming an image. */
    @Test
    public void helperRules() {
        // The bare flag has no value and is not asserted on; %20 decodes to a space.
        Map<String, String> query = HttpClientHelper.getInstance().getQueryParamsFromUrlString("http://h/p?a=1&flag&b=x%20y");
        assertEquals("1", query.get("a"));
        assertEquals("x y", query.get("b"));
        assertTrue(HttpClientHelper.getInstance().getQueryParamsFromUrlString("http://h/p?").isEmpty());

        assertEquals("reka-thor-lodz", ConvertHelper.slugString("\u0158eka \u00fe\u00f3r \u0141\u00f3d\u017a"));

        // A new ARGB_8888 bitmap is fully transparent, so only the red pixels at (1,1) and (3,2)
        // count: x runs 1..3, giving width 3, and y runs 1..2, giving height 2.
        Bitmap b = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        b.setPixel(1, 1, Color.RED);
        b.setPixel(3, 2, Color.RED);
        Bitmap trimmed = ImageStatic.getInstance().trimBitmap(b);
        assertEquals(3, trimmed.getWidth());
        assertEquals(2, trimmed.getHeight());
        // A single opaque pixel trims down to width 1.
        Bitmap dot = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        dot.setPixel(2, 2, Color.RED);
        assertEquals(1, ImageStatic.getInstance().trimBitmap(dot).getWidth());
    }
}
