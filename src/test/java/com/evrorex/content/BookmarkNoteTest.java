package com.evrorex.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.stubs.FeedsEndpoints;
import com.evrorex.stubs.StandInServer;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.NotepadActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J15 bookmarks and J16 notes. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkNoteTest {
    @Test
    public void bookmarkToggleListDetailAndRemoteSync() throws Exception {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        ListView list = Feeds.openList(host, main, "stories");
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The detail loads asynchronously, so the wait needs both a current story in the Session
        // and the story's title in the web view's data before the toolbar is used.
        host.runUntil(a -> Session.getInstance().getCurrentStory() != null && Host.webData(a).contains("Solar kit review"), 20_000);
        BaseActivity screen = (BaseActivity) host.front();
        tap(screen, "Bookmark");
        // Runs the pending work once so the toast and the icon tint from the tap are in place
        // before they are asserted.
        host.step();
        assertEquals("Adding bookmark...", ShadowToast.getTextOfLatestToast());
        // The toolbar icon's SRC_ATOP colour filter is the visible on/off state: this tint when
        // set, opaque white after removal.
        assertEquals(new PorterDuffColorFilter(0xFFFFD600, PorterDuff.Mode.SRC_ATOP), button(screen, "Bookmark").getIcon().getColorFilter());
        // a second tap takes it off, a third puts it back
        tap(screen, "Bookmark");
        host.step();
        assertEquals("Removing bookmark...", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP), button(screen, "Bookmark").getIcon().getColorFilter());
        // After this third tap the story is bookmarked again, which is why the bookmarks list
        // below must end with exactly one row.
        tap(screen, "Bookmark");
        host.step();

        // the list draws the bookmark with its story's template
        Feeds.openList(host, screen, "bookmarks");
        // Waits for the adapter to exist and hold that single row, and for the row's texts to
        // include the story title, which the bookmark's template fill produces.
        host.runUntil(a -> Feeds.adapter(a) != null && Feeds.adapter(a).getCount() == 1 && Feeds.texts(a.findViewById(R.id.genericfeed_ListView)).contains("Solar kit review"), 20_000);

        // another device of alice's has bookmarked s2
        String other = "[{\"contentType\":\"story\",\"storyId\":\"s2\",\"title\":\"Spring planting guide\",\"templateId\":200,"
                + "\"data\":{\"id\":\"s2\",\"title\":\"Spring planting guide\",\"author\":{\"name\":\"Bob Stone\"},\"date\":\"2024-05-03\"}}]";
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(StandInServer.baseUrl() + "feeds/EVRX0033/bookmarks"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("userName=alice&token=t&bookmarks=" + URLEncoder.encode(other, "UTF-8"))).build(),
                HttpResponse.BodyHandlers.ofString());

        // sync: not signed in, so the login screen first; then the server's bookmarks join the list
        tap(host.front(), "Sync");
        // Sync opens the auth screen first. The first two EditText fields inside the auth builder
        // are taken as user name and password, in that order.
        AuthActivity login = host.runUntil(AuthActivity.class, 20_000);
        List<EditText> fields = Feeds.views(login.findViewById(R.id.authbuilder), EditText.class);
        fields.get(0).setText("alice");
        fields.get(1).setText("wonderland");
        login.findViewById(R.id.continue_button).performClick();
        // Two rows means the local bookmark and the server's s2 were merged. The server's stored
        // list for that user also holding two shows that the local one was sent up as well.
        host.runUntil(a -> Feeds.adapter(a) != null && Feeds.adapter(a).getCount() == 2, 30_000);
        assertEquals(2, FeedsEndpoints.storedBookmarks("EVRX0033", "alice").size());

        // a bookmark opens its story's detail
        ListView bookmarks = host.front().findViewById(R.id.genericfeed_ListView);
        // The row is looked up by text because the merged order is not assumed. The wait then
        // looks for the h1 heading, so the rendered detail HTML is checked, not just the title
        // somewhere in the data.
        int row = rowWith(bookmarks, "Solar kit review");
        bookmarks.performItemClick(bookmarks.getChildAt(row), row, 0);
        host.runUntil(a -> Host.webData(a).contains("<h1>Solar kit review</h1>"), 20_000);
    }

    @Test
    public void aBookmarkedWebPageOpensItsPage() {
        // Bookmarks the page linked from the second nearby place and reopens it from the bookmarks
        // list. The last wait also requires the current module to be the bookmarks route, so the
        // page must be loaded from there and not still be showing from the places screen.
        Host host = Host.launch();
        ListView places = Feeds.openList(host, Feeds.main(host), "nearby");
        places.performItemClick(places.getChildAt(1), 1, 0);
        host.runUntil(a -> loaded(a).endsWith("/feeds/pages/pl2.html"), 20_000);
        tap(host.front(), "Bookmark");
        ListView bookmarks = Feeds.openList(host, host.front(), "bookmarks");
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
        host.runUntil(a -> "bookmarks".equals(Session.getInstance().getCurrentModule().getRouteId()) && loaded(a).endsWith("/feeds/pages/pl2.html"), 20_000);
    }

    private static String loaded(Activity a) {
        // Gives the URL last loaded into the screen's web view according to its shadow, or an
        // empty string when the screen has no web view, so waits can poll any activity.
        // String.valueOf turns a web view that has loaded nothing into the text "null".
        View web = a.findViewById(R.id.webview);
        return web == null ? "" : String.valueOf(shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
    }

    /** Taps the toolbar button with the title, as the user does. */
    static void tap(Activity a, String title) {
        // Runs the item through the menu's own performItemAction instead of calling the activity's
        // handler. An unknown title fails through button's AssertionError before anything is
        // dispatched.
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        ((android.support.v7.view.menu.MenuBuilder) toolbar.getMenu()).performItemAction(button(a, title), 0);
    }

    @Test
    public void notesAreWrittenListedSharedAndDeleted() throws Exception {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        Feeds.openList(host, main, "notes");
        tap(main, "New note");
        // Waits for the note editor to appear before typing into whatever activity is then on top.
        host.runUntil(a -> a.findViewById(R.id.note) != null, 20_000);
        ((EditText) host.front().findViewById(R.id.note)).setText("Buy seeds\nand soil");

        // leaving the note saves it; the list shows it
        ListView notes = Feeds.openList(host, host.front(), "notes");
        // The list is taken before its rows load, so the wait polls the live screen and not that
        // earlier reference.
        host.runUntil(a -> Feeds.texts(a.findViewById(R.id.genericfeed_ListView)).stream().anyMatch(t -> t.contains("Buy seeds")), 20_000);
        int row = rowWith(notes, "Buy seeds");
        notes.performItemClick(notes.getChildAt(row), row, 0);
        // The reopened editor must hold the full two-line text, newline included, so saving and
        // loading keep the note unchanged.
        host.runUntil(a -> a.findViewById(R.id.note) != null && ((EditText) a.findViewById(R.id.note)).getText().toString().equals("Buy seeds\nand soil"), 20_000);

        BaseActivity screen = (BaseActivity) host.front();
        // Share goes through the system chooser. chosen unwraps it to the inner intent, whose
        // EXTRA_TEXT carries the note.
        tap(screen, "Share");
        Intent text = chosen(screen);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Buy seeds"));
        // Sends the attachment action as an action URI through ActionHandler with the current
        // module. Its chooser intent is read next, after the share intent was already taken off
        // the queue.
        ActionHandler.getInstance().handleAction(screen, Session.getInstance().getCurrentModule(), "evrorex://sendNoteAsAttachment");
        Uri attached = chosen(screen).getParcelableExtra(Intent.EXTRA_STREAM);
        // A file URI is read from its path. Any other scheme, such as a content URI, is resolved
        // by its last path segment inside the app's external files directory.
        File file = attached.getScheme().equals("file") ? new File(attached.getPath())
                : new File(screen.getExternalFilesDir(null), attached.getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("and soil"));

        // delete after confirming
        tap(screen, "Delete");
        // Delete first asks for confirmation. The positive button of the latest dialog confirms
        // it, and the wait needs the list back on screen without the note.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(a -> a.findViewById(R.id.genericfeed_ListView) != null
                && Feeds.texts(a.findViewById(R.id.genericfeed_ListView)).stream().noneMatch(t -> t.contains("Buy seeds")), 20_000);

        // the notepad route keeps its text where the notes list reads it
        Feeds.request(host.front(), "notepad", SLNavigationLocation.unknown);
        // The notepad route is requested directly with an unknown navigation location instead of
        // through the notes list.
        NotepadActivity pad = host.runUntil(NotepadActivity.class, 20_000);
        ((EditText) pad.findViewById(R.id.note)).setText("Call the library");
        // Back from the notepad has to save the text and return to the main activity before the
        // notes list can show it.
        pad.onBackPressed();
        host.runUntil(ABActivity.class, 20_000);
        Feeds.openList(host, host.front(), "notes");
        host.runUntil(a -> Feeds.texts(a.findViewById(R.id.genericfeed_ListView)).stream().anyMatch(t -> t.contains("Call the library")), 20_000);
    }

    /**
     * Returns the first toolbar menu item whose title has the same characters. contentEquals
     * compares against the CharSequence title, so styled titles match by text. With no match it
     * throws an AssertionError that names the missing title.
     */
    static MenuItem button(Activity a, String title) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if (title.contentEquals(toolbar.getMenu().getItem(i).getTitle())) return toolbar.getMenu().getItem(i);
        }
        throw new AssertionError("no button " + title);
    }

    private static int rowWith(ListView list, String text) {
        // The index is among the list's attached child views, not an adapter position, so rows
        // scrolled out of view are never searched. Callers pass it to performItemClick as the
        // position, which assumes the first attached child is adapter position 0.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Feeds.texts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(text))) return i;
        }
        throw new AssertionError("no row " + text);
    }

    /** The intent the app last handed to the system chooser. */
    private static Intent chosen(Activity a) {
        // Checks the application's shadow first and then the activity's, since a start can be
        // recorded on either. Each read takes the intent off its queue, so a later call sees the
        // next one. A chooser intent is unwrapped to its EXTRA_INTENT. With nothing recorded,
        // started is null and getAction throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) started = shadowOf(a).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    /** J15: a bookmarked web page from another site opens without the app's script interface. */
    @Test
    public void aBookmarkedOutsidePageGetsNoScriptInterface() {
        // Serves a places feed whose second item links to an outside https page, then bookmarks
        // that page and reopens it from the bookmarks list. The finally block restores the served
        // data even when a wait or assertion fails.
        String page = "https://www.example.org/library.html";
        com.evrorex.SampleData.serveChanged("files/feeds/places.json",
                c -> ((com.fasterxml.jackson.databind.node.ObjectNode) c.get("items").get(1)).put("link", page));
        try {
            Host host = Host.launch();
            ListView places = Feeds.openList(host, Feeds.main(host), "nearby");
            places.performItemClick(places.getChildAt(1), 1, 0);
            host.runUntil(a -> loaded(a).equals(page), 20_000);
            tap(host.front(), "Bookmark");
            ListView bookmarks = Feeds.openList(host, host.front(), "bookmarks");
            bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
            host.runUntil(a -> "bookmarks".equals(Session.getInstance().getCurrentModule().getRouteId()) && loaded(a).equals(page), 20_000);
            // The web view must have no JavaScript interface registered under the app's interface
            // name for this page.
            assertEquals(null, shadowOf((android.webkit.WebView) host.front().findViewById(R.id.webview)).getJavascriptInterface("evrorex"));
        } finally {
            com.evrorex.SampleData.restore();
        }
    }

    @Test
    public void nextAndPreviousNoteWalkTheNotesAndStopAtTheLast() {
        Host host = Host.launch();
        Feeds.main(host);
        for (String text : new String[] {"Water the beans", "Cut the grass"}) {
            // Each new note is written in a fresh editor. Opening the notes list for the next note
            // is what saves the one before.
            Feeds.openList(host, host.front(), "notes");
            tap(host.front(), "New note");
            host.runUntil(a -> a.findViewById(R.id.note) != null, 20_000);
            ((EditText) host.front().findViewById(R.id.note)).setText(text);
        }
        Feeds.openList(host, host.front(), "notes");
        host.runUntil(a -> Feeds.texts(a.findViewById(R.id.genericfeed_ListView)).stream().anyMatch(t -> t.contains("Cut the grass"))
                && Feeds.texts(a.findViewById(R.id.genericfeed_ListView)).stream().anyMatch(t -> t.contains("Water the beans")), 20_000);
        ListView notes = (ListView) host.front().findViewById(R.id.genericfeed_ListView);
        // the first row is the new-note header
        String first = rowWith(notes, "Water the beans") == 1 ? "Water the beans" : "Cut the grass";
        // Whichever note sits at child 1, right after the header, counts as first, so the test
        // does not assume which order the list keeps.
        String second = first.equals("Water the beans") ? "Cut the grass" : "Water the beans";
        notes.performItemClick(notes.getChildAt(1), 1, 0);
        host.runUntil(a -> noteText(a).equals(first), 20_000);
        // Each step dispatches a module action URI (next, previous, next) and waits until the
        // editor shows that step's expected note. The lambda reads the current step array.
        for (String[] step : new String[][] {{"nextNote", second}, {"previousNote", first}, {"nextNote", second}}) {
            ActionHandler.getInstance().handleAction((BaseActivity) host.front(), Session.getInstance().getCurrentModule(), "module://" + step[0]);
            host.runUntil(a -> noteText(a).equals(step[1]), 20_000);
        }
        // on the last note, next stays there
        ActionHandler.getInstance().handleAction((BaseActivity) host.front(), Session.getInstance().getCurrentModule(), "module://nextNote");
        // Only one step and no wait, because the text should not change. The assertion then checks
        // the editor still shows the last note.
        host.step();
        assertEquals(second, noteText(host.front()));
        Feeds.openList(host, host.front(), "notes");
        // Three adapter rows means the header plus the two notes, so walking the notes neither
        // created nor duplicated one.
        assertEquals(3, ((ListView) host.front().findViewById(R.id.genericfeed_ListView)).getAdapter().getCount());
    }

    /** The text of the note editor on screen. */
    private static String noteText(Activity a) {
        // Collects the text of every shown view with the note id and joins them with "|". One
        // editor gives its plain text, none gives an empty string, and two visible editors give a
        // joined string that equals no single note.
        List<String> shown = new java.util.ArrayList<>();
        notes(a.getWindow().getDecorView(), shown);
        return String.join("|", shown);
    }

    private static void notes(View view, List<String> shown) {
        // Walks depth first in child order. The id and isShown checks come before the EditText
        // cast, so hidden editors are skipped.
        if (view.getId() == R.id.note && view.isShown()) shown.add(((EditText) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) notes(((android.view.ViewGroup) view).getChildAt(i), shown);
        }
    }
}
