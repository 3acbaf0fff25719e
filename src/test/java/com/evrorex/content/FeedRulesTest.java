package com.evrorex.content;

import com.evrorex.SampleData;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrorex.Host;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.stubs.StandInServer;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.builders.TemplateBuilder;
import com.evrorex.ui.framework.Session;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the content jobs rest on: filter and sort, the template fill, the feed cache, the lookup table. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
    private static final String STORIES = "http://127.0.0.1:18080/files/EVRX0033/feeds/stories.json";

    @After
    public void restoreServer() {
        SampleData.restore();
    }

    private static FeedInfo stories(ABActivity main) throws ABSystemException {
        // Fetches the feed as JSON under cache name "rules" with a zero-second cache setting, the
        // forced flag set and the "data.items" argument. Each story is then filled from template
        // 200 so its title, identifier and search fields exist before filtering.
        FeedInfo feed = ConfigService.getInstance().getFeed(main, STORIES, "rules", SLFeedFormat.JSON, new CacheSettings("rules", 0), true, "data.items", null);
        for (FeedStoryModel story : feed.getStories()) TemplateBuilder.getInstance().fillStory(story, template());
        return feed;
    }

    private static SLTemplateModel template() {
        // Template 200 from the loaded config, the same key the served feeds config uses for the
        // stories template.
        return Session.getInstance().getConfig().getTemplates().get(200);
    }

    private static List<String> ids(FeedInfo feed) {
        List<String> ids = new ArrayList<>();
        // Collects each story's data id in feed order. String.valueOf turns a missing id into
        // "null" instead of throwing.
        for (FeedStoryModel story : feed.getStories()) ids.add(String.valueOf(story.getData().get("id")));
        return ids;
    }

    @Test
    public void filterOperatorsJoinersTaggedFieldsAndSort() throws Exception {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        FeedInfo all = stories(main);
        // The stories whose category is tech are s1 and s3. The last argument picks the
        // search-field slot and has no effect on these data comparisons.
        assertEquals(asList("s1", "s3"), ids(StoryParser.filterStories(all, "data.category == 'tech'", 0)));
        assertEquals(asList("s1", "s2", "s3"), ids(StoryParser.filterStories(all, "data.status != 'draft'", 0)));
        // an or-group adds the stories it matches after those of the groups before it
        assertEquals(asList("s1", "s4", "s3"), ids(StoryParser.filterStories(all, "data.author.name STARTSWITH 'Ann' || data.category == 'tech'", 0)));
        // Worked example: the first group gives s1 and s4, the second adds s3, and s1 is not
        // repeated.
        assertEquals(asList("s1"), ids(StoryParser.filterStories(all, "data.category == 'tech' && data.tags CONTAINS 'garden'", 0)));
        // Only s2 and s3 have titles that start with S, as the regular expression requires.
        assertEquals(asList("s2", "s3"), ids(StoryParser.filterStories(all, "data.title MATCHES '^S.*'", 0)));
        // TAGGED: the term within the chosen search field, ignoring case (slot 1 = searchField2, the author)
        assertEquals(asList("s2"), ids(StoryParser.filterStories(all, "STORY TAGGED 'bob'", 1)));
        // a field no item has keeps nothing
        assertEquals(0, StoryParser.filterStories(all, "data.missing == 'x'", 0).getStories().size());
        // sort keys are data-relative (getStories drops a module's "data." prefix before sorting)
        assertEquals(asList("s4", "s3", "s2", "s1"), ids(StoryParser.sortStories(all, "date", false)));
        // s4 is the draft and the newest by date. Sorted by title ascending it comes last after
        // Robots (s1), Solar (s3) and Spring (s2).
        assertEquals(asList("s1", "s3", "s2", "s4"), ids(StoryParser.sortStories(all, "title", true)));
    }

    @Test
    public void templateFillOfStoryFieldsSectionsAndMissingValues() throws Exception {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        // The raw feed keeps file order, so story 0 is s1. Its title, identifier, second search
        // field and detail URL all come from the template fill.
        FeedStoryModel s1 = stories(main).getStory(0);
        assertEquals("Robots in the garden", s1.getTitle());
        assertEquals("s1", s1.getIdentifier());
        assertEquals("Ann Lee", s1.getSearchField2());
        assertEquals("http://127.0.0.1:18080/files/EVRX0033/feeds/pages/s1.html", s1.getDetailWebUrl());
        // Copies the data into a HashMap so extra keys can be added without touching the story. An
        // empty readingTime and an HTML body test the missing-value and raw-HTML paths.
        Map<String, Object> data = new HashMap<>(s1.getData());
        data.put("readingTime", "");
        data.put("body", "<p>x</p>");
        String html = TemplateParser.getInstance().parse(template().getOptions().getDetailHtml(), data);
        assertTrue(html, html.contains("by Ann Lee &middot; 2024-05-02</p>"));
        assertTrue("triple braces keep the HTML", html.contains("<p>x</p>"));
        // A path that leads nowhere renders as an empty string instead of throwing.
        assertEquals("", TemplateParser.getInstance().parse("{{nothing.here}}", data));
        assertEquals("", TemplateParser.getInstance().quickParse(null, new SLTemplateModel(), null, data));
        // a template without options fills no fields and throws nothing (the bookmarks list)
        FeedStoryModel bare = new FeedStoryModel();
        // An empty CompactMap with a template that has no options stands in for a bookmarks-list
        // story. The title may come back null or empty, and both are accepted.
        bare.setData(new com.evrorex.service.util.CompactMap<String, Object>());
        TemplateBuilder.getInstance().fillStory(bare, new SLTemplateModel());
        assertEquals("", bare.getTitle() == null ? "" : bare.getTitle());
    }

    @Test
    public void feedCacheIsUsedWhileFreshAndAsFallbackWhenTheServerFails() throws Exception {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        String news = "http://127.0.0.1:18080/files/EVRX0033/feeds/news.json";
        CacheSettings oneHour = new CacheSettings("rulesnews", 3600);
        // The first fetch downloads the three items and keeps them under cache name "rulesnews"
        // for 3600 seconds.
        assertEquals(3, ConfigService.getInstance().getFeed(main, news, "rulesnews", SLFeedFormat.JSON, oneHour, false, "", null).getStories().size());

        Path data = SampleData.copy();
        // Replaces the served news feed with one item and restarts the server on the edited copy.
        Feeds.write(data, "files/feeds/news.json", "[{\"id\":\"9\",\"title\":\"Only one\"}]");
        StandInServer.start(data);
        // fresh: the kept copy; forced: the server's new one
        assertEquals(3, ConfigService.getInstance().getFeed(main, news, "rulesnews", SLFeedFormat.JSON, oneHour, false, "", null).getStories().size());
        // Unforced within the hour the kept three come back. Forced, the server's single item is
        // downloaded and becomes the kept copy.
        assertEquals(1, ConfigService.getInstance().getFeed(main, news, "rulesnews", SLFeedFormat.JSON, oneHour, true, "", null).getStories().size());
        // the server fails: the kept copy; nothing kept: the error
        Feeds.write(data, "files/feeds/news.json", "not json");
        // A zero-second setting makes a download necessary. The body is not JSON, so the single
        // item kept by the forced fetch is returned.
        assertEquals(1, ConfigService.getInstance().getFeed(main, news, "rulesnews", SLFeedFormat.JSON, new CacheSettings("rulesnews", 0), false, "", null).getStories().size());
        try {
            // Cache name "rulesnone" has nothing kept, so the same failure comes out as
            // ABSystemException.
            ConfigService.getInstance().getFeed(main, news, "rulesnone", SLFeedFormat.JSON, new CacheSettings("rulesnone", 0), false, "", null);
            fail("a feed neither downloaded nor kept");
        } catch (ABSystemException expected) {
        }
        // An empty URL gives an empty feed, even though "rulesnews" holds a kept copy.
        assertEquals(0, ConfigService.getInstance().getFeed(main, "", "rulesnews", SLFeedFormat.JSON, oneHour, false, "", null).getStories().size());
    }

    @Test
    public void lookupTableKeysFiltersAndRollsBackAnItemWithoutKey() throws Exception {
        Host host = Host.launch();
        Feeds.main(host);
        // The lookup table already holds the places rows stored while the app started.
        CrudeJsonParser.DatabaseHelper db = CrudeJsonParser.DatabaseHelper.getInstance();
        SLFeedModel places = Session.getInstance().getConfig().getFeeds().get("places");
        FeedInfo springfield = db.filterStories(places, "data.city == 'Springfield'", 0);
        assertEquals(3, springfield.getStories().size());
        // Each filtered row carries the id of the feed it came from.
        for (FeedStoryModel story : springfield.getStories()) assertEquals("places", story.getFeedId());
        assertNull(db.lookup(places, "nope"));

        SLFeedModel broken = com.evrorex.service.util.ParserHelper.getObjectMapper()
                .readValue("{\"feedId\":\"broken\",\"lookupName\":\"broken\",\"keyPath\":\"id\"}", SLFeedModel.class);
        // A minimal feed model keyed by each item's id, stored under its own lookup name.
        try {
            // The second item has no id, so storing fails partway. The exception is ignored
            // because only the table's state is checked: a size of zero shows the first item's row
            // was rolled back too.
            CrudeJsonParser.parseAndStore(broken, new java.io.BufferedReader(new java.io.StringReader("{\"items\":[{\"id\":\"a\"},{\"name\":\"no key\"}]}")));
        } catch (Exception expected) {
        }
        assertEquals(0, db.lookupSize("broken"));
    }

    @Test
    public void mixedJoinersCaseAndMissingFieldsInFiltersAndSort() throws Exception {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        FeedInfo all = stories(main);
        // an or-group followed by an and-group: the or still adds its stories
        assertEquals(asList("s1", "s3"), ids(StoryParser.filterStories(all, "data.category == 'tech' || data.author.name STARTSWITH 'Ann' && data.status == 'published'", 0)));
        // a single story: a quoted value is text, and either clause of an or matches it
        assertTrue(StoryParser.filterSingleStory(all.getStory(0), "data.category == 'tech'"));
        // Story 0 is s1, a tech story, so it matches either clause.
        assertTrue(StoryParser.filterSingleStory(all.getStory(0), "data.category == 'tech' || data.category == 'home'"));
        // Story 1 is s2, which is not tech, so it must match on home.
        assertTrue(StoryParser.filterSingleStory(all.getStory(1), "data.category == 'tech' || data.category == 'home'"));
        // Story 3 is s4, which matches neither category.
        assertTrue(!StoryParser.filterSingleStory(all.getStory(3), "data.category == 'tech' || data.category == 'home'"));
        // TAGGED and CONTAINS ignore the case of the value too
        assertEquals(asList("s2"), ids(StoryParser.filterStories(all, "STORY TAGGED 'Bob'", 1)));
        // a story without the sort field goes after the others, which keep their order
        all.getStory(1).getData().remove("date");
        // Date is removed from s2 in the shared feed. The sort then puts s2 last, and the others
        // stay newest first: s4, s3, s1.
        assertEquals(asList("s4", "s3", "s1", "s2"), ids(StoryParser.sortStories(all, "date", false)));

        // offloaded rows: != keeps rows without the field, CONTAINS ignores case
        CrudeJsonParser.DatabaseHelper db = CrudeJsonParser.DatabaseHelper.getInstance();
        // The places table holds four rows, so != keeps every row, including those with no closed
        // field.
        SLFeedModel places = Session.getInstance().getConfig().getFeeds().get("places");
        assertEquals(4, db.filterStories(places, "data.closed != 'yes'", 0).getStories().size());
        // Only Corner Cafe and Garden Cafe contain the term.
        assertEquals(2, db.filterStories(places, "data.name CONTAINS 'Cafe'", 0).getStories().size());
    }

    @Test
    public void modulesSharingAFeedAndFilterKeepTheirOwnSort() throws Exception {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        com.evrorex.service.config.transfer.Modules newest = Session.getInstance().getModuleByRouteId("stories");
        // Round-trips the stories module through the object mapper as a Map with feedSortAsc set
        // to true. This builds a second module on the same feed and filter that differs only in
        // sort direction.
        Map<String, Object> json = com.evrorex.service.util.ParserHelper.getObjectMapper().convertValue(newest, Map.class);
        json.put("feedSortAsc", true);
        com.evrorex.service.config.transfer.Modules oldest = com.evrorex.service.util.ParserHelper.getObjectMapper().convertValue(json, com.evrorex.service.config.transfer.Modules.class);
        // Each call fetches a new feed and applies the module's filter, which drops the s4 draft,
        // and then its own sort direction.
        assertEquals(asList("s3", "s2", "s1"), ids(StoryParser.getStories(newest, stories(main), template(), main)));
        assertEquals(asList("s1", "s2", "s3"), ids(StoryParser.getStories(oldest, stories(main), template(), main)));
    }

    @Test
    public void aLookupFeedThatFailsToStoreKeepsItsRowsAndSaysSo() throws Exception {
        Host host = Host.launch();
        Feeds.main(host);
        CrudeJsonParser.DatabaseHelper db = CrudeJsonParser.DatabaseHelper.getInstance();
        SLFeedModel places = Session.getInstance().getConfig().getFeeds().get("places");
        try {
            // The second item has no id, so parseAndStore throws IOException. Afterwards the table
            // still holds four rows and pl3 still resolves, so the four rows stored at start
            // survive and pl9 is not among them.
            CrudeJsonParser.parseAndStore(places, new java.io.BufferedReader(new java.io.StringReader("{\"items\":[{\"id\":\"pl9\"},{\"name\":\"no key\"}]}")));
            fail("an item without a key stores nothing");
        } catch (java.io.IOException expected) {
        }
        assertEquals(4, db.feedSize("places"));
        assertEquals("Garden Cafe", db.lookup(places, "pl3").get("name"));
    }
}
