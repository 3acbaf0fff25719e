/*
 * Tests of the feed slider module. The first covers the first visit: the settings dialog appears,
 * and confirming it fills the strips with stories from three feeds plus the Stories and Gallery
 * labels. Reopening the dialog through launchFeedSliderConfig and switching off the toggle tagged
 * stories then removes that feed's story. The second serves a feeds.json that sets
 * disableSliderConfiger on the slider module, checks that the locked Gallery strip shows without a
 * dialog, and checks that a dialog closed with back can be opened again.
 */
package com.evrorex.content;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ToggleButton;
import com.evrorex.Host;
import com.evrorex.SampleData;
import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J14 feed slider and its settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class SliderTest {
    @Test
    public void stripsFollowTheModulesSwitchedOnInTheSettings() {
        Host host = Host.launch();
        ABActivity main = Feeds.main(host);
        Feeds.request(main, "slider", SLNavigationLocation.unknown);
        // the first visit asks which feeds to show; the defaults are switched on
        host.runUntil(a -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20_000);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming without changes keeps the default selection.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(a -> slider(a).contains("Solar kit review") && slider(a).contains("Welcome to Evrorex") && slider(a).contains("Seedlings"), 30_000);
        assertTrue(slider(host.front()).containsAll(List.of("Stories", "Gallery")));

        // the settings button again: the stories switched off, their strip keeps only the news
        ActionHandler.getInstance().handleAction((BaseActivity) host.front(), Session.getInstance().getCurrentModule(), "evrorex://launchFeedSliderConfig");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing against the first dialog proves that a new dialog was built, not that the old
        // one is still showing.
        assertTrue("the dialog opens again", again != settings && again.isShowing());
        // The toggle is found by its tag inside the dialog's own view.
        ToggleButton stories = (ToggleButton) shadowOf(again).getView().findViewWithTag("stories");
        stories.setChecked(false);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the stories title must vanish; the items of the other two feeds must remain.
        host.runUntil(a -> !slider(a).contains("Solar kit review") && slider(a).contains("Welcome to Evrorex") && slider(a).contains("Seedlings"), 30_000);
    }

    private static List<String> slider(android.app.Activity a) {
        View slider = a.findViewById(R.id.slider);
        // Before the slider view exists the list is empty, so the contains checks in runUntil
        // simply keep waiting.
        return slider == null ? List.of() : Feeds.texts(slider);
    }

    /** With the settings dialog turned off the defaults are taken, locked ones included; a dialog closed with back opens again. */
    @Test
    public void lockedDefaultsAreTakenAndTheDialogOpensAfterBack() {
        // The changed file is served only until restore in the finally block, so later tests get
        // the stock data even if this one fails.
        SampleData.serveChanged("parts/feeds.json", c -> {
            for (JsonNode m : c.get("modules")) {
                // path avoids a null when a module lacks routeId; such modules just do not match.
                if ("slider".equals(m.path("routeId").asText())) ((ObjectNode) m.get("genericDictionary")).put("disableSliderConfiger", "true");
            }
        });
        try {
            Host host = Host.launch();
            Feeds.request(Feeds.main(host), "slider", SLNavigationLocation.unknown);
            // the gallery is locked on: its strip shows
            host.runUntil(a -> slider(a).contains("Gallery") && slider(a).contains("Seedlings") && slider(a).contains("Welcome to Evrorex"), 30_000);

            ActionHandler.getInstance().handleAction((BaseActivity) host.front(), Session.getInstance().getCurrentModule(), "evrorex://launchFeedSliderConfig");
            AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(first != null && first.isShowing());
            // Back closes the dialog; step lets the dismissal run before the check.
            first.onBackPressed();
            host.step();
            assertTrue(!first.isShowing());
            ActionHandler.getInstance().handleAction((BaseActivity) host.front(), Session.getInstance().getCurrentModule(), "evrorex://launchFeedSliderConfig");
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("the dialog opens again after back", again != first && again.isShowing());
            // The negative button closes the second dialog so none stays open when the test ends.
            again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            host.step();
        } finally {
            SampleData.restore();
        }
    }
}
