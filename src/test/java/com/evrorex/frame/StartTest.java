/*
 * Drives app start-up and the version check that runs when the main activity resumes. The start-up
 * tests launch the host and wait for the splash images, the login screen or an error dialog. The
 * resume test raises the served config's version, and sometimes minVersion, then pauses and
 * resumes the activity through the instrumentation. It follows the optional-update prompt, the
 * forced reload behind a progress dialog, and an accepted update that restarts through a scheduled
 * alarm. Each dialog wait compares against the latest dialog recorded before that step, so an
 * older dialog is never taken for a new one.
 */
package com.evrorex.frame;

import com.evrorex.SampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.stubs.StandInServer;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import androidx.test.platform.app.InstrumentationRegistry;
import android.app.Dialog;
import android.app.ProgressDialog;

/** J1 start and J2 update check on resume. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void restoreServer() {
        SampleData.restore();
    }

    @Test
    public void splashThenConfiguredScreensThenFirstModule() {
        Host host = Host.launch();
        Set<Drawable> splashes = new LinkedHashSet<>();
        // The predicate runs on each front activity during the wait and collects every non-null
        // splash drawable. The LinkedHashSet drops repeats of the same drawable object, so its
        // size counts distinct images.
        host.runUntil(a -> {
            if (a instanceof SplashActivity) {
                Drawable d = ((ImageView) a.findViewById(R.id.splash_layout)).getDrawable();
                if (d != null) splashes.add(d);
            }
            return a instanceof ABActivity;
        }, 60_000);
        ABActivity main = Frame.start(host);
        // the default splash, then splash/splash1.png from the core package
        assertTrue("splashes seen: " + splashes.size(), splashes.size() >= 2);
        // config, localization and packages came from the server
        assertEquals("Loading...", ConfigHelper.localize("loading_message"));
        assertTrue(Session.getInstance().isPackagesLoaded());
        List<String> shown = Frame.texts(main.findViewById(R.id.navigation_fragment_container));
        assertTrue(shown.toString(), shown.contains("News") && shown.contains("Notes"));
    }

    @Test
    public void requiresAuthOpensLoginFirst() throws Exception {
        SampleData.serveChanged("config.json", c -> ((com.fasterxml.jackson.databind.node.ObjectNode) c.get("settings")).put("requiresAuth", true));
        Host host = Host.launch();
        // The test passes as soon as AuthActivity reaches the front, with no other checks.
        host.runUntil(AuthActivity.class, 60_000);
    }

    @Test
    public void unreachableServerOnFirstStartShowsErrorDialog() throws Exception {
        // a first start (no kept config) while the server knows no such app
        StandInServer.start(Files.createTempDirectory("empty"));
        Host host = Host.launch();
        host.runUntil(a -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The error must stop start-up before ABActivity is reached.
        assertFalse(host.front() instanceof ABActivity);
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // no localization came: the app's own words, not keys
        assertEquals("A network error occurred. Please check your connection.", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Reads the progress text from the activity in front, which the assertion above showed is
        // not ABActivity.
        assertEquals("Loading additional content...", ((TextView) host.front().findViewById(R.id.progress_indicator)).getText().toString());
    }

    @Test
    public void resumeChecksTheServersVersion() throws Exception {
        Host host = Host.launch();
        ABActivity main = Frame.start(host);

        // no update: nothing shows
        Dialog before = ShadowDialog.getLatestDialog();
        resume(main);
        Frame.run(host, 2_000);
        assertEquals(before, ShadowDialog.getLatestDialog());

        // an update: the dialog asks
        SampleData.serveChanged("config.json", c -> c.put("version", 2));
        resume(main);
        host.runUntil(a -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 20_000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ConfigHelper.localize("updates_are_available_would_message"),
                org.robolectric.Shadows.shadowOf(ask).getMessage().toString());
        // Declines the optional update, so the next step resumes the same main activity.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // a necessary update: reload with progress, then the first module again
        SampleData.serveChanged("config.json", c -> { c.put("version", 3); c.put("minVersion", 3); });
        resume(main);
        host.runUntil(a -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 20_000);
        ABActivity restarted = (ABActivity) host.runUntil(a -> a instanceof ABActivity && a != main
                && Frame.shows(a, R.id.navigation_fragment_container), 60_000);
        // Confirms the reload took version 3 from the server.
        assertEquals(3, Session.getInstance().getConfig().getVersion());
        assertTrue(Frame.texts(restarted.findViewById(R.id.navigation_fragment_container)).contains("News"));

        // an update the user accepts: a restart from the splash on the new first module
        SampleData.serveChanged("config.json", c -> { c.put("version", 4);
            ((com.fasterxml.jackson.databind.node.ObjectNode) c.get("modules").get(0).get("subModules").get(0)).put("tabTitle", "Headlines"); });
        Dialog shown = ShadowDialog.getLatestDialog();
        resume(restarted);
        host.runUntil(a -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing(), 20_000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Frame.run(host, 1_000);
        // Robolectric's ShadowAlarmManager records alarms instead of firing them. The test
        // therefore fires the next scheduled alarm itself to trigger the restart.
        ShadowAlarmManager alarms = org.robolectric.Shadows.shadowOf((AlarmManager) restarted.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.runUntil(a -> a instanceof ABActivity && a != restarted
                && Frame.texts(a.findViewById(R.id.navigation_fragment_container)).contains("Headlines"), 60_000);
    }

    /**
     * Both calls run together on the main thread, so onResume follows an onPause as it does when
     * the user returns to the app.
     */
    private static void resume(ABActivity main) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        });
    }
}
