/*
 * Checks how the app hands content to other apps: sharing a web page's title and link, mailing a
 * module's PDF, and downloading a document to open elsewhere. Each action sends a chooser intent
 * that Host records in others. nextChosen waits for the next recorded intent and unwraps the one
 * inside, and head reads the first bytes of the file behind the FileProvider Uri it carries. The
 * before index grows by one per action, so the test relies on each action sending exactly one
 * chooser in order.
 */
package com.evrorex.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * The document to download; it is Uri-encoded into the action link so its slashes do not split
     * the link's path.
     */
    private static final String GUIDE = "http://127.0.0.1:18080/files/EVRX0033/auth/guide.pdf";

    /** The intent inside the chooser the app sent to another app next. */
    private static Intent nextChosen(Host host, int before) {
        // others fills in send order: waiting for size > before and reading index before picks the
        // first intent sent after the earlier ones.
        host.runUntil(a -> host.others.size() > before, 20_000);
        Intent chooser = host.others.get(before);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the real intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The downloaded document behind the content Uri handed to another app (its FileProvider name) starts like a PDF. */
    private static String head(BaseActivity activity, Uri uri) throws Exception {
        // The Uri must point into the FileProvider's downloads path; the file is then read from
        // the cache directory's downloads folder by the Uri's last segment.
        assertEquals("content://com.evrorex.fileprovider/downloads/", uri.toString().substring(0, uri.toString().lastIndexOf('/') + 1));
        java.io.File file = new java.io.File(activity.getCacheDir(), "downloads/" + uri.getLastPathSegment());
        try (InputStream in = new java.io.FileInputStream(file)) {
            // ISO-8859-1 maps each byte to one char, so five bytes of a PDF read as "%PDF-".
            return new String(in.readNBytes(5), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    /** J19: share the page, e-mail its PDF, download a document and open it with another app. */
    @Test
    public void shareMailAndOpenDocuments() throws Exception {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        Users.tapRow(main, "Help");
        // Waits for the Help module (id 306) with its web view before acting on the front screen.
        host.runUntil(a -> Session.getInstance().getCurrentModule().getModuleId() == 306 && a.findViewById(R.id.webview) != null, 20_000);
        BaseActivity screen = (BaseActivity) host.front();

        ActionHandler.getInstance().handleAction(screen, Session.getInstance().getCurrentModule(), "evrorex://sharearticle");
        Intent share = nextChosen(host, 0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the page title, a newline, then the page's URL.
        assertEquals("Help\nhttp://127.0.0.1:18080/files/EVRX0033/auth/help.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // a story viewed before stays the session's current story; the PDF module still mails its own document
        com.evrorex.ui.framework.RequestProcessor.getInstance().request(screen, new com.evrorex.ui.framework.RequestInfo(
                Session.getInstance().getModuleByRouteId("stories"), com.evrorex.service.config.transfer.enums.SLNavigationLocation.unknown));
        android.widget.ListView stories = (android.widget.ListView) host.runUntil(a -> {
            android.widget.ListView l = a.findViewById(R.id.genericfeed_ListView);
            return l != null && l.getChildCount() > 0;
        }, 20_000).findViewById(R.id.genericfeed_ListView);
        // Opening the first story makes it the session's current story before the PDF action below
        // runs.
        stories.performItemClick(stories.getChildAt(0), 0, 0);
        host.runUntil(a -> Host.webData(a).contains("<h1>Solar kit review</h1>"), 20_000);
        screen = (BaseActivity) host.front();
        // Module 307's PDF action, run while another story is current, must still mail the
        // module's own document.
        ActionHandler.getInstance().handleAction(screen, Session.getInstance().getModuleById(307), "evrorex://emailPdf");
        Intent mail = nextChosen(host, 1);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("User guide", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("%PDF-", head(screen, mail.getParcelableExtra(Intent.EXTRA_STREAM)));

        ActionHandler.getInstance().handleAction(screen, Session.getInstance().getCurrentModule(),
                "evrorex://downloadDocAndOpenExternally/" + Uri.encode(GUIDE) + "/.pdf/guide.pdf");
        Intent view = nextChosen(host, 2);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The receiving app gets read access to the content Uri through this flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF-", head(screen, view.getData()));
    }
}
