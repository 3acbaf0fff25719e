/*
 * Robolectric tests that open web page and PDF modules of the app and then act on what the shadow
 * web view recorded. The static helpers all work on the web view of a given activity: one reads
 * the HTML last handed to loadDataWithBaseURL, one feeds a URL to the installed WebViewClient as a
 * tapped link, and one reads the activity the app asked to start. The first two tests launch their
 * own Host and wait with runUntil, because loads, downloads and navigation finish later than the
 * call that starts them.
 */
package com.evrorex.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.github.barteksc.pdfviewer.PDFView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Gives null when the activity's layout has no view with this id, so every wait that uses it
     * checks for null first.
     */
    static WebView web(Activity a) {
        return a.findViewById(R.id.webview);
    }

    static String data(Activity a) {
        WebView web = web(a);
        // An activity with no web view, or one that has loaded no HTML string yet, gives "", so
        // runUntil conditions can call contains on the result directly.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** A tap on a link of the page: the web engine hands it to the page's client (Robolectric's web view loads nothing itself). */
    static void tapLink(Activity a, String url) {
        // Whether the client reports the URL as handled is ignored; the test checks the URL's
        // effects instead.
        shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    }

    static Intent started() {
        // peek leaves the intent in Robolectric's queue of started activities rather than taking
        // it out.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // A chooser is unwrapped to the intent inside EXTRA_INTENT, so the tel and mailto checks
        // read the same intent whether or not the app wraps it in a chooser.
        return intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** J18: local HTML with its actions, a cache:// document, a remote page; links run app actions, mail, phone, audio and a PDF; a PDF module. */
    @Test
    public void pagesShowAndTheirLinksRun() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);

        Users.tapRow(main, "Offline page");
        host.runUntil(a -> data(a).contains("<h1>Welcome</h1>"), 20_000);
        // the app rewrote the page's links into calls of its script interface; a tap runs that call
        String call = "javascript:evrorex.performAction(&quot;evrorex%3A%2F%2FlaunchForm%2Fcontact%2FContact%2520us&quot;)";
        assertTrue(data(host.front()), data(host.front()).contains(call));
        ((com.evrorex.ui.handlers.JavaScriptInterface) shadowOf(web(host.front())).getJavascriptInterface("evrorex"))
                .performAction("evrorex%3A%2F%2FlaunchForm%2Fcontact%2FContact%2520us");
        host.step();
        assertTrue(FormsTest.dialog(host).isShowing());
        // Dismissed so the next navigation starts with no dialog on top.
        FormsTest.dialog(host).dismiss();

        main.onBackPressed();
        host.runUntil(a -> Users.shell(a) != null, 10_000);
        Users.tapRow(main, "Terms of use");
        host.runUntil(a -> data(a).contains("<h1>Terms of use</h1>"), 20_000);
        tapLink(host.front(), "tel:+15550100");
        assertEquals("tel:+15550100", String.valueOf(started().getData()));
        // The media info is registered before the tap because ShadowMediaPlayer will not take a
        // data source it has no info for; the info gives a 3000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18080/files/EVRX0033/auth/welcome.mp3"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        tapLink(host.front(), "http://127.0.0.1:18080/files/EVRX0033/auth/welcome.mp3");
        host.runUntil(a -> ((ABApplication) a.getApplication()).isMediaPlaying(), 10_000);
        tapLink(host.front(), "evrorex://switchToModule/authhelp");

        host.runUntil(a -> web(a) != null && String.valueOf(shadowOf(web(a)).getLastLoadedUrl()).endsWith("/auth/help.html"), 20_000);
        // Shows that the switchToModule link also changed the session's current module, not only
        // the loaded URL.
        assertEquals("authhelp", Session.getInstance().getCurrentModule().getRouteId());
        tapLink(host.front(), "mailto:support@example.com");
        assertEquals("support@example.com", started().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tapLink(host.front(), "http://127.0.0.1:18080/files/EVRX0033/auth/guide.pdf");
        // The wait requires the PDF layout to be visible as well as present.
        host.runUntil(a -> a.findViewById(R.id.pdfLayout) != null && a.findViewById(R.id.pdfLayout).getVisibility() == View.VISIBLE, 20_000);
        assertTrue(((PDFView) host.front().findViewById(R.id.pdfView)).getPageCount() > 0);

        // the PDF module downloads its document and shows it in the PDF view
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(1), SLNavigationLocation.unknown));
        // Waiting for the shell with no PDF layout means the next PDF check can only pass with the
        // module's own document.
        host.runUntil(a -> Users.shell(a) != null && a.findViewById(R.id.pdfLayout) == null, 20_000);
        Users.tapRow(main, "User guide");
        host.runUntil(a -> a.findViewById(R.id.pdfLayout) != null && a.findViewById(R.id.pdfLayout).getVisibility() == View.VISIBLE, 20_000);
        assertTrue(((PDFView) host.front().findViewById(R.id.pdfView)).getPageCount() > 0);
    }

    /** J18: a web page module gets the app's script interface for a page of the app's own server, and none for a page elsewhere. */
    @Test
    public void onlyTheAppsOwnPagesGetItsScriptInterface() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        com.evrorex.service.config.transfer.Modules help = Session.getInstance().getModuleByRouteId("authhelp");
        RequestProcessor.getInstance().request(main, new RequestInfo(help, SLNavigationLocation.unknown));
        host.runUntil(a -> web(a) != null && String.valueOf(shadowOf(web(a)).getLastLoadedUrl()).endsWith("/auth/help.html"), 20_000);
        // The interface is present because the module's URL is on the app's own server.
        assertTrue(shadowOf(web(host.front())).getJavascriptInterface("evrorex") != null);

        // This changes the module object held by the session, so the next request for it loads the
        // outside page.
        help.setFeedUrl("https://www.example.org/help.html");
        RequestProcessor.getInstance().request(main, new RequestInfo(help, SLNavigationLocation.unknown));
        // An exact match on the URL, so the earlier help page cannot satisfy the wait.
        host.runUntil(a -> web(a) != null && "https://www.example.org/help.html".equals(shadowOf(web(a)).getLastLoadedUrl()), 20_000);
        assertEquals(null, shadowOf(web(host.front())).getJavascriptInterface("evrorex"));
    }

    /** J18: a link's type comes from its name before the '#', whose anchor may hold dots. */
    @Test
    public void aLinksTypeIsReadBeforeItsAnchor() {
        com.evrorex.ui.views.ABWebViewClient client = new com.evrorex.ui.views.ABWebViewClient();
        // Read after the '#', "section1.2" would yield the extension "2"; only "page.html" decides
        // the type.
        assertEquals("text/html", client.getContentTypeFor("file:///sdcard/guide/page.html#section1.2"));
        // The anchor "page=2" has no dot, but the type still comes from "guide.pdf".
        assertEquals("application/pdf", client.getContentTypeFor("http://127.0.0.1:18080/files/guide.pdf#page=2"));
    }
}
