package com.evrorex.services;

import com.evrorex.SampleData;
import static com.evrorex.services.Services.awaitHits;
import static com.evrorex.services.Services.child;
import static com.evrorex.services.Services.file;
import static com.evrorex.services.Services.hits;
import static com.evrorex.services.Services.shown;
import static com.evrorex.services.Services.unit;
import static com.evrorex.services.Services.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AdHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Host host;

    @After
    public void tearDown() {
        Services.close(host);
        SampleData.restore();
    }

    /** J33: banner of the current tier, launch interstitial once, shell zone, detail interstitial, clicks, logging. */
    @Test
    public void adsShowAndOpenTheirActions() {
        Services.clearHits();
        host = Host.launch();
        ABActivity main = host.runUntil(ABActivity.class, 60_000);
        // the DFP banner finds its AdActivity declared: no error text in its place while it loads
        host.runUntil(a -> child(a, R.id.ad_placeholder) instanceof PublisherAdView, 30_000);
        assertFalse(Host.describe(main), Host.describe(main).contains("Missing AdActivity"));
        // tier 0's DFP unit can't reach Google: the banner shows a unit of tier 1; the launch page shows after the layout
        host.runUntil(a -> child(a, R.id.ad_placeholder) != null && shown(a.findViewById(R.id.ad_full_container)), 30_000);
        host.runUntil(a -> hits("e_a=Impression&e_n=501|Image banner").size() + hits("e_a=Impression&e_n=502|Page banner").size() > 0, 20_000);
        assertEquals(0, hits("e_a=Impression&e_n=500|DFP banner").size());
        assertEquals(1, awaitHits(host, "e_a=Impression&e_n=510|Launch page").size());

        // the shell's zone shows under its list; a click runs the unit's action and is logged
        Services.open(main, "sponsors", SLNavigationLocation.list);
        host.runUntil(a -> { ListView l = a.findViewById(R.id.shell_ListView); return l != null && l.getFooterViewsCount() > 0; }, 20_000);
        ListView shell = (ListView) main.findViewById(R.id.shell_ListView);
        host.runUntil(a -> shell.getChildCount() == 3 && shown(shell.getChildAt(2)), 20_000);
        ((android.view.ViewGroup) shell.getChildAt(2)).getChildAt(0).performClick();
        host.runUntil(a -> "sponsor".equals(Session.getInstance().getCurrentModule().getRouteId()), 20_000);
        awaitHits(host, "e_a=Click&e_n=530|Sponsor box");

        // a detail brings the detail interstitial; its click opens the action URL in the browser
        Services.open(main, "sponsornews", SLNavigationLocation.list);
        host.runUntil(a -> { ListView l = a.findViewById(R.id.genericfeed_ListView); return l != null && l.getAdapter() != null && l.getChildCount() > 0; }, 20_000);
        ListView list = (ListView) main.findViewById(R.id.genericfeed_ListView);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        host.runUntil(a -> child(a, R.id.ad_full_container) instanceof ImageView && shown(a.findViewById(R.id.ad_full_container)), 20_000);
        awaitHits(host, "e_a=Impression&e_n=520|Detail image");
        child(main, R.id.ad_full_container).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(file("landing.html"), browser.getDataString());
        awaitHits(host, "e_a=Click&e_n=520|Detail image");
        // the launch interstitial showed once only
        assertEquals(1, hits("e_a=Impression&e_n=510|Launch page").size());
    }

    /** The pick takes the current tier's units only, by weight, and the banner refreshes at the zone's rate. */
    @Test
    public void pickTakesTheTierByWeightAndRefreshes() {
        SampleData.serveChanged("parts/ads.json", ads -> {
            ObjectNode banner = zone(ads, "bottomBanner").put("refreshRate", 1);
            ArrayNode units = banner.putArray("units");
            units.add(unit("61", "Image", file("banner.png"), 1, 3));
            units.add(unit("62", "Image", file("banner.png"), 0, 1));
            units.add(unit("63", "Image", file("box.png"), 0, 3));
        });
        Services.clearHits();
        host = Host.launch();
        host.runUntil(ABActivity.class, 60_000);
        // a refresh builds the banner again: a second impression a second later
        host.runUntil(a -> banners().size() >= 2, 20_000);
        for (String banner : banners()) assertTrue(banner, banner.matches("6[23]\\|U6[23]"));
        AdZone zone = AdHelper.getInstance().findAdZoneByKey("bottomBanner");
        int heavy = 0;
        for (int i = 0; i < 400; i++) {
            AdUnit picked = AdHelper.getInstance().getNextAd(zone);
            assertEquals(0, picked.getTier());
            if ("63".equals(picked.getUnitId())) heavy++;
        }
        assertTrue("weight 3 of 4 picked " + heavy + " of 400", heavy > 250 && heavy < 350);
    }

    private static List<String> banners() {
        List<String> out = new java.util.ArrayList<>();
        for (JsonNode hit : hits("e_a=Impression&idsite=7")) if (hit.path("e_n").asText().startsWith("6")) out.add(hit.path("e_n").asText());
        return out;
    }

    /** A unit that fails hands over to the next, across tiers; a zone whose units all fail reports it and collapses. */
    @Test
    public void failedUnitsHandOverUntilTheZoneFails() {
        SampleData.serveChanged("parts/ads.json", ads -> {
            ArrayNode banner = zone(ads, "bottomBanner").putArray("units");
            banner.add(unit("71", "Image", file("missing.png"), 0, 1));
            banner.add(unit("72", "iAd", "iad-unit", 0, 1));
            banner.add(unit("73", "Webpage", file("missing.html"), 1, 1));
            banner.add(unit("74", "Image", file("banner.png"), 1, 1));
            ArrayNode launch = zone(ads, "launchInterstitial").putArray("units");
            launch.add(unit("81", "Image", file("missing.png"), 0, 1));
            launch.add(unit("82", "Webpage", file("missing.html"), 1, 1));
        });
        Services.clearHits();
        host = Host.launch();
        ABActivity main = host.runUntil(ABActivity.class, 60_000);
        host.runUntil(a -> child(a, R.id.ad_placeholder) instanceof ImageView, 20_000);
        List<JsonNode> shown = awaitHits(host, "e_a=Impression&idsite=7");
        assertEquals("74|U74", shown.get(0).path("e_n").asText());
        // the banner, filled after the first layout, shows beside the tab bar, not under it
        host.runUntil(a -> a.findViewById(R.id.ad_container).getHeight() > 0, 20_000);
        Rect ad = new Rect(), tabs = new Rect();
        main.findViewById(R.id.ad_container).getHitRect(ad);
        main.findViewById(R.id.bottom_navigation).getHitRect(tabs);
        assertFalse(ad + " under " + tabs, tabs.isEmpty() || Rect.intersects(ad, tabs));
        host.runUntil(a -> a.findViewById(R.id.ad_full_container).getVisibility() == View.GONE, 20_000);
        assertTrue(shown(main.findViewById(R.id.ad_placeholder)));
        assertEquals(1, hits("e_a=Impression&idsite=7").size());
    }
}
