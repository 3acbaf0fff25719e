/*
 * Tests that actions leaving the app start the right intents and that server calls arrive. act
 * calls handleAction without stepping, and handedOver takes the next intent the application
 * started, so each check reads the intent of the action just run. Bare handedOver calls first
 * drain any intents left over. After the browser, dialer, market and calendar intents, the test
 * pulls a news story for the follow, reply and retweet actions. It then fires executeUrl and reads
 * the server's record of pings, runs executeJavascript in the navinfo web view, and opens a poll
 * dialog.
 */
package com.evrorex.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.webkit.WebView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.stubs.StandInServer;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J9 actions handed to the device and the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    private Host host;
    private ABActivity main;

    private void act(String action) {
        ActionHandler.getInstance().handleAction(main, null, action);
    }

    /** The intent the last action handed to another app (browser, dialer, market, calendar). */
    private static Intent handedOver() {
        // getNextStartedActivity removes the intent it returns, so each call consumes one; it
        // returns null when none are queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void actionsHandedToTheDeviceAndTheServer() throws Exception {
        host = Host.launch();
        main = Frame.start(host);
        // Drains any intent started during launch so the first check sees the browser intent.
        handedOver();

        act("evrorex://launchExternalBrowser/http%3A%2F%2Fexample.org%2Fa");
        assertEquals("http://example.org/a", handedOver().getData().toString());
        act("tel:5551234");
        Intent dial = handedOver();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getData().toString());
        act("evrorex://launchUpdatePrompt");
        assertEquals("market://details?id=" + main.getPackageName(), handedOver().getData().toString());
        // The segments are title, start, end, location and description; only title and location
        // are checked below.
        act("evrorex://addCalendarEvent/Meetup/2030-05-01/2030-05-02/Hall/Bring%20snacks");
        Intent event = handedOver();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Meetup", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Hall", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // twitter actions on the current story: follow opens the web page, reply needs a client (none here)
        act("evrorex://pullFromModule/news/id/2");
        host.runUntil(a -> Session.getInstance().getCurrentStory() != null, 20_000);
        // Drains whatever the pull started so the follow check reads its own intent.
        handedOver();
        act("evrorex://twitterFollow/x");
        assertTrue(handedOver().getData().toString().startsWith("https://twitter.com/intent/follow?screen_name="));
        // With no client app present, both actions show the same dialog; each one is dismissed
        // before the next action runs.
        for (String tweet : new String[] {"twitterReply", "twitterRetweet"}) {
            act("evrorex://" + tweet + "/x");
            AlertDialog noClient = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Twitter client", shadowOf(noClient).getTitle().toString());
            noClient.dismiss();
        }

        // executeUrl: the server receives the call
        act("evrorex://executeUrl/http%3A%2F%2F127.0.0.1%3A18080%2Fnav%2Fping%2FEVRX0033%2Fhello/Sending/Sent/Not%20sent");
        // Sent is the action's success message, the third segment; waiting for it ensures the call
        // finished before the server is asked.
        host.runUntil(a -> "Sent".equals(ShadowToast.getTextOfLatestToast()), 20_000);
        try (InputStream in = new URL(StandInServer.baseUrl() + "nav/pings/EVRX0033").openStream()) {
            // The pings list for EVRX0033 must hold an entry whose path is hello, the last segment
            // of the executed address.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"path\":\"hello\""));
        }

        // executeJavascript runs in the page's web view
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleByRouteId("navinfo"), SLNavigationLocation.detail));
        host.runUntil(a -> a.findViewById(R.id.webview) != null, 20_000);
        act("evrorex://executeJavascript/x/document.title");
        // The script reaches the web view as a javascript: URL, which is the last URL it loaded.
        assertEquals("javascript:document.title", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());

        // launchPoll: the configured survey opens as a dialog
        act("evrorex://launchPoll/feedback");
        // The step lets the poll dialog be built and shown.
        host.step();
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
