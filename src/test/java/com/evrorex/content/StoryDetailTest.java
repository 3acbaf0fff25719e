/*
 * Tests of story detail screens reached from feed lists and by request. Each test launches the
 * app, opens a list by route id through Feeds.openList or Feeds.request, then clicks or requests a
 * story. It then waits with host.runUntil on what the front activity shows: the HTML in its web
 * view, the last URL loaded, the ImageFlipper's current image, the PDF layout, or the session's
 * current module and story. nextItem and previousItem move through the list order, and on the last
 * story nextItem leaves the position unchanged. web is also used by LookupCsvTest.
 */
package com.evrorex.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.views.ImageFlipper;
import com.github.barteksc.pdfviewer.PDFView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 story detail of each kind, next and previous; J12 single-view and start-on-detail modules. */
@RunWith(RobolectricTestRunner.class)
public class StoryDetailTest {
    @Test
    public void htmlDetailWithNextAndPrevious() {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        ListView list = Feeds.openList(host, main, "stories");
        // Position 0 is the first story in list order, Solar kit review, which the next line waits
        // for.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.runUntil(a -> Host.webData(a).contains("<h1>Solar kit review</h1>"), 20_000);
        assertTrue(Host.webData(host.front()).contains("by Cy Park"));
        BaseActivity screen = (BaseActivity) host.front();
        // From position 0, nextItem must show the story at position 1.
        ActionHandler.getInstance().handleAction(screen, Session.getInstance().getCurrentModule(), "module://nextItem");
        host.runUntil(a -> Host.webData(a).contains("<h1>Spring planting guide</h1>"), 20_000);
        ActionHandler.getInstance().handleAction((BaseActivity) host.front(), Session.getInstance().getCurrentModule(), "module://previousItem");
        host.runUntil(a -> Host.webData(a).contains("<h1>Solar kit review</h1>"), 20_000);
    }

    @Test
    public void webpageImageViewerPdfAndActionDetails() {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        ListView places = Feeds.openList(host, main, "nearby");
        // Position 1 of the nearby list opens a web page detail; the URL ending shows which item
        // was taken.
        places.performItemClick(places.getChildAt(1), 1, 0);
        host.runUntil(a -> web(a) != null && String.valueOf(shadowOf(web(a)).getLastLoadedUrl()).endsWith("/feeds/pages/pl2.html"), 20_000);

        // host.front() is used instead of main because the detail screen may now be in front.
        ListView gallery = Feeds.openList(host, host.front(), "gallery");
        gallery.performItemClick(gallery.getChildAt(1), 1, 0);
        host.runUntil(a -> flipper(a) != null && flipper(a).getCurrentImageURL().endsWith("news2.png"), 20_000);
        // A swipe from x 300 to 20 moves forward, from news2 to news3; the two swipes from 20 to
        // 300 then move back twice, to news1.
        swipe(flipper(host.front()), 300, 20);
        host.runUntil(a -> flipper(a).getCurrentImageURL().endsWith("news3.png"), 10_000);
        swipe(flipper(host.front()), 20, 300);
        swipe(flipper(host.front()), 20, 300);
        host.runUntil(a -> flipper(a).getCurrentImageURL().endsWith("news1.png"), 10_000);

        ListView docs = Feeds.openList(host, host.front(), "docs");
        docs.performItemClick(docs.getChildAt(0), 0, 0);
        host.runUntil(a -> a.findViewById(R.id.pdfLayout) != null && a.findViewById(R.id.pdfLayout).getVisibility() == View.VISIBLE, 20_000);
        // A page count above zero shows the document was parsed, not only that the layout became
        // visible.
        assertTrue(((PDFView) host.front().findViewById(R.id.pdfView)).getPageCount() > 0);

        ListView shortcuts = Feeds.openList(host, host.front(), "shortcuts");
        shortcuts.performItemClick(shortcuts.getChildAt(0), 0, 0);
        // The first shortcut switches to the gallery module, whose list holds three stories.
        host.runUntil(a -> "gallery".equals(Session.getInstance().getCurrentModule().getRouteId()) && Feeds.titles(a).size() == 3, 20_000);
    }

    @Test
    public void singleViewAndStartOnDetailOpenTheirStory() {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        Feeds.request(main, "featured", SLNavigationLocation.unknown);
        // The featured module shows its story without any list click.
        host.runUntil(a -> Host.webData(a).contains("Welcome to the feeds demo"), 20_000);

        Feeds.request(host.front(), "latest", SLNavigationLocation.unknown);
        host.runUntil(a -> Host.webData(a).contains("<h1>Solar kit review</h1>"), 20_000);

        // a deep link's story chosen by key: the module's feed is searched for it
        RequestInfo byKey = new RequestInfo(Session.getInstance().getModuleByRouteId("stories"), SLNavigationLocation.unknown);
        // Key name and value make the request look for the story whose id is s2 in the stories
        // feed and open it.
        byKey.setKeyName("id");
        byKey.setKeyValue("s2");
        RequestProcessor.getInstance().request(host.front(), byKey);
        host.runUntil(a -> Host.webData(a).contains("<h1>Spring planting guide</h1>"), 20_000);
        assertEquals("s2", Session.getInstance().getCurrentStory().getData().get("id"));
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.webview);
    }

    static ImageFlipper flipper(Activity a) {
        return (ImageFlipper) FeedListTest.find(a.getWindow().getDecorView(), ImageFlipper.class);
    }

    /** A quick horizontal fling from x1 to x2. */
    static void swipe(View view, float x1, float x2) {
        // All three events share one down time; the move sits halfway, e.g. at 160 for a swipe
        // from 300 to 20, and the gesture spans 40 ms with y fixed at 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 100, 0));
    }

    @Test
    public void nextItemOnTheLastStoryStaysOnIt() {
        Host host = Host.launch();
        ListView list = Feeds.openList(host, Feeds.main(host), "stories");
        // Count minus one is the last position; getChildAt finds that row only if every row of the
        // list is laid out.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(last), last, 0);
        host.runUntil(a -> Host.webData(a).contains("<h1>Robots in the garden</h1>"), 20_000);
        ActionHandler.getInstance().handleAction((BaseActivity) host.front(), Session.getInstance().getCurrentModule(), "module://nextItem");
        // One step lets the action run; the position and the story must then still be the last
        // ones.
        host.step();
        assertEquals(last, Session.getInstance().getStoryPosition());
        assertEquals("Robots in the garden", Session.getInstance().getCurrentStory().getData().get("title"));
    }
}
