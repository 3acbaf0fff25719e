package com.evrorex.content;

import com.evrorex.SampleData;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.stubs.StandInServer;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.views.ScaleImageView;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10 feed list and J13 search, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    @After
    public void restoreServer() {
        // Runs after each test whether it passed or failed, so edited feed files cannot reach the
        // next test.
        SampleData.restore();
    }

    @Test
    public void listIsDrawnFilteredSortedAndRefreshedByPulling() {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        ListView list = Feeds.openList(host, main, "stories");
        // published only, newest first
        assertEquals(asList("Solar kit review", "Spring planting guide", "Robots in the garden"), Feeds.titles(host.front()));
        // Images load asynchronously, so the wait needs three rows and a drawable in the first
        // row's ScaleImageView.
        host.runUntil(a -> list.getChildCount() == 3 && image(list.getChildAt(0)) != null
                && image(list.getChildAt(0)).getDrawable() != null, 20_000);
        View row = list.getChildAt(0);
        // The second text joins the author name and the date with a middle dot (U+00B7).
        assertEquals(asList("Solar kit review", "Cy Park \u00b7 2024-05-04"), Feeds.texts(row));
        // A positive height means the row frame got a concrete pixel height. The wrap and match
        // constants are negative and would fail this.
        assertTrue("frame scaled to the list width", row.getLayoutParams().height > 0);

        // the server's feed changes: a pull shows the new items although the feed is cached for 5 minutes
        Path data = SampleData.copy();
        String feed = Feeds.read(data, "files/feeds/stories.json");
        Feeds.write(data, "files/feeds/stories.json", feed.replace("\"title\": \"Spring planting guide\"", "\"title\": \"Autumn planting guide\""));
        StandInServer.start(data);
        pull(host.front());
        host.runUntil(a -> Feeds.titles(a).contains("Autumn planting guide"), 20_000);
        // The renamed item keeps its place, so the order does not come from the titles.
        assertEquals(asList("Solar kit review", "Autumn planting guide", "Robots in the garden"), Feeds.titles(host.front()));

        // nothing published: the module's empty text
        Feeds.write(data, "files/feeds/stories.json", feed.replace("\"published\"", "\"draft\""));
        // Replacing every "published" with "draft" leaves no item that passes the published-only
        // filter, so the empty text view becomes visible with the module's message.
        pull(host.front());
        host.runUntil(a -> a.findViewById(R.id.text_view_empty).getVisibility() == View.VISIBLE, 20_000);
        assertEquals("No stories found.", ((TextView) host.front().findViewById(R.id.text_view_empty)).getText().toString());
    }

    @Test
    public void typeAheadAndFieldButtonsAndFilterPromptNarrowTheList() {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        Feeds.openList(host, main, "stories");
        Activity screen = host.front();
        EditText box = screen.findViewById(R.id.genericfeed_searchBox);
        box.setText("solar");
        // A single step is enough for the type-ahead filter to run. The lower-case "solar" matches
        // "Solar kit review", so matching ignores case.
        host.step();
        assertEquals(asList("Solar kit review"), Feeds.titles(screen));

        box.setText("");
        host.step();
        // Clearing the box brings back all three published stories.
        assertEquals(3, Feeds.titles(screen).size());

        // a search-field button: the filter prompt, term and field
        LinearLayout buttons = screen.findViewById(R.id.genericfeed_searchButtonHolder);
        // The button at index 1 carries the Author label. Index 0 is not asserted.
        assertEquals("Author", ((Button) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(prompt).getView();
        ((EditText) find(form, EditText.class)).setText("bob");
        ((Spinner) find(form, Spinner.class)).setSelection(1);
        // With the term "bob" and the spinner's second entry chosen, confirming the prompt leaves
        // only "Spring planting guide" once the list reloads.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(a -> Feeds.titles(a).equals(asList("Spring planting guide")), 20_000);
    }

    @Test
    public void feedSearchAndLocationSearchAskTheServer() {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        Feeds.openList(host, main, "placesearch");
        Activity screen = host.front();
        assertEquals("Search for a place by name, or nearby.",
                ((TextView) screen.findViewById(R.id.text_view_empty)).getText().toString());

        // the search key: the search prompt sends the words to the server
        ((BaseActivity) screen).onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        // The search key is sent by calling onKeyDown on the activity directly. The prompt's view
        // is itself the EditText that takes the words.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("cafe");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(a -> Feeds.titles(a).equals(asList("Corner Cafe", "Garden Cafe")), 20_000);

        // Enter in the search box of a list with a search URL
        Feeds.openList(host, host.front(), "nearby");
        EditText box = host.front().findViewById(R.id.genericfeed_searchBox);
        box.setText("library");
        // Both the down and the up event of Enter are sent, as a real key press would send them.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        host.runUntil(a -> Feeds.titles(a).equals(asList("Riverside Library")), 20_000);

        // the device stands at the Corner Cafe: the places within reach, nearest first
        RuntimeEnvironment.getApplication();
        // Both location permissions are granted before a GPS fix is fed to the shadow
        // LocationManager, and the fix is stamped with the current time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7817);
        here.setLongitude(-89.6501);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        LinearLayout locationHolder = host.front().findViewById(R.id.genericfeed_locationButtonHolder);
        // The first child of the location button holder starts the nearby search from the
        // simulated fix.
        locationHolder.getChildAt(0).performClick();
        host.runUntil(a -> Feeds.titles(a).equals(asList("Corner Cafe", "Town Museum", "Riverside Library")), 20_000);
    }

    static ImageView image(View row) {
        // Gives the first ScaleImageView in the row, or null when the row has none. Callers check
        // for null before reading the drawable.
        return (ImageView) find(row, ScaleImageView.class);
    }

    static View find(View view, Class<?> type) {
        // Returns the view itself when it is an instance of the type, subclasses included.
        // Otherwise returns the first match among its children in depth-first order, or null.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger drags the list down from its top. */
    static void pull(Activity screen) {
        // Sends a down at y 10, moves to 200 and 400, and an up at 400, all at x 50, with one down
        // time and event times 100 ms apart. The events go straight to the list, with no window in
        // between.
        ListView list = screen.findViewById(R.id.genericfeed_ListView);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    @Test
    public void aTemplateWithoutCornerRadiusOrWithATitleButNoFieldStillShowsImagesAndThePrompt() {
        // Removes cornerRadius from the second list component of template 200 and searchField3
        // from its options. The test then needs the images to load anyway, and the third search
        // button's prompt to open with three entries in its spinner.
        SampleData.serveChanged("parts/feeds.json", feeds -> {
            ObjectNode stories = (ObjectNode) feeds.get("templates").get("200");
            ((ObjectNode) stories.get("listComponents").get(1)).remove("cornerRadius");
            ((ObjectNode) stories.get("options")).remove("searchField3");
        });
        Host host = Host.launch();
        ListView list = Feeds.openList(host, Feeds.main(host), "stories");
        host.runUntil(a -> list.getChildCount() == 3 && image(list.getChildAt(0)) != null
                && image(list.getChildAt(0)).getDrawable() != null, 20_000);
        LinearLayout buttons = host.front().findViewById(R.id.genericfeed_searchButtonHolder);
        buttons.getChildAt(2).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, ((Spinner) find(shadowOf(prompt).getView(), Spinner.class)).getCount());
    }
}
