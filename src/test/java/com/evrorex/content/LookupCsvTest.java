/*
 * Robolectric tests of two feed features. The first checks that the places feed is offloaded into
 * a SQLite lookup at launch, that a key lookup and the row count match, that its list shows a
 * filtered, sorted subset of stories carrying their feed id, and that pullFromModule on key pl4
 * loads that story's page. The second opens the stories list, runs the emailCsv action and reads
 * the attached file back to compare it with the expected CSV.
 */
package com.evrorex.content;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.evrorex.Host;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J17 lookup feeds in SQLite; J19 e-mail CSV of the list. */
@RunWith(RobolectricTestRunner.class)
public class LookupCsvTest {
    @Test
    public void lookupFeedIsStoredAtStartAndFoundByPullAndByTheList() {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        SLFeedModel places = Session.getInstance().getConfig().getFeeds().get("places");
        assertTrue(places.isOffloaded());
        assertEquals("Garden Cafe", CrudeJsonParser.DatabaseHelper.getInstance().lookup(places, "pl3").get("name"));
        // Four rows are stored while the list below shows three, so the list filters the stored
        // rows.
        assertEquals(4, CrudeJsonParser.DatabaseHelper.getInstance().lookupSize("places"));

        // the list of an offloaded feed: filtered, sorted, stories of their feed
        Feeds.openList(host, main, "places");
        assertEquals(asList("Corner Cafe", "Riverside Library", "Town Museum"), Feeds.titles(host.front()));
        assertEquals("places", Feeds.adapter(host.front()).getFeedStory(0).getFeedId());

        ActionHandler.getInstance().handleAction((BaseActivity) host.front(), Session.getInstance().getCurrentModule(), "evrorex://pullFromModule/places/id/pl4");
        // String.valueOf turns a missing last URL into the text null, so the check keeps waiting
        // instead of throwing.
        host.runUntil(a -> StoryDetailTest.web(a) != null
                && String.valueOf(shadowOf(StoryDetailTest.web(a)).getLastLoadedUrl()).endsWith("/feeds/pages/pl4.html"), 20_000);
    }

    @Test
    public void emailCsvHoldsTheRowsOfTheList() throws Exception {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        Feeds.openList(host, main, "stories");
        BaseActivity screen = (BaseActivity) host.front();
        // The last segment is the column list id, title and category, with its commas
        // percent-encoded so they stay inside one segment.
        ActionHandler.getInstance().handleAction(screen, Session.getInstance().getCurrentModule(), "evrorex://emailCsv/to/subject/id%2Ctitle%2Ccategory");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The app starts a chooser; the actual send intent is carried inside it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Every field is quoted and every row ends in a newline; the rows follow the list order
        // s3, s2, s1.
        assertEquals("\"id\",\"title\",\"category\"\n\"s3\",\"Solar kit review\",\"tech\"\n"
                + "\"s2\",\"Spring planting guide\",\"home\"\n\"s1\",\"Robots in the garden\",\"tech\"\n",
                new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
