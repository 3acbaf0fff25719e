/*
 * Exercises dialogs the app builds from configuration: a survey whose answers are posted, a
 * contact form that validates, stores and reopens an entry, a form caption's text size, and a
 * story editor given a story with a null field. Each test launches the app and reaches the shell.
 * It then triggers the dialog through a shell row or an action link, and uses dialog to wait for
 * the latest shown one. inputs and collect walk the dialog's views depth first, and LoginRulesTest
 * reuses dialog and inputs for its passcode prompt.
 */
package com.evrorex.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.evrorex.Host;
import com.evrorex.stubs.AuthEndpoints;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.SurveyHelper;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /**
     * Runs the app until Robolectric's latest dialog is showing, and returns it; the cast fails if
     * that dialog is not an AlertDialog. A dialog already showing satisfies the wait, so a caller
     * that needs the next one must reset ShadowDialog first.
     */
    static AlertDialog dialog(Host host) {
        host.runUntil(a -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's text inputs in question order. */
    static java.util.List<EditText> inputs(View view, java.util.List<EditText> found) {
        // Pre-order walk, so the list follows layout order: parents before children, siblings in
        // child order. The fixed indexes the tests use (the message question at 2) depend on this
        // order.
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) inputs(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    static java.util.List<EditText> inputs(Dialog dialog) {
        // Starting at the decor view also searches the dialog's title and button areas.
        return inputs(dialog.getWindow().getDecorView(), new java.util.ArrayList<>());
    }

    /** J21: the survey dialog shows each question type; submit posts the answers. */
    @Test
    public void surveyDialogSubmitsTheAnswers() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        // Counting the answers first makes index before the new submission, whatever was posted
        // earlier.
        int before = AuthEndpoints.surveyAnswers().size();
        Users.tapRow(main, "Feedback");
        AlertDialog dialog = dialog(host);
        View content = dialog.getWindow().getDecorView();
        assertTrue(content.findViewWithTag("x") == null);
        java.util.List<Class<?>> kinds = new java.util.ArrayList<>();
        // Records the class of every view, ViewGroups included; isAssignableFrom below also
        // accepts subclasses of each expected widget.
        collect(content, kinds);
        for (Class<?> kind : new Class<?>[] {android.widget.RatingBar.class, android.widget.SeekBar.class,
                android.widget.Spinner.class, EditText.class, android.widget.Switch.class}) {
            assertTrue(kind + " in " + kinds, kinds.stream().anyMatch(kind::isAssignableFrom));
        }
        // Only the text answer is set; the other answers go out at the values the dialog starts
        // with, which the asserts below pin.
        inputs(dialog).get(0).setText("Nice app");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Posting happens asynchronously, so the app is stepped until the endpoint records one
        // more entry.
        host.runUntil(a -> AuthEndpoints.surveyAnswers().size() > before, 10_000);
        Map<String, String> sent = AuthEndpoints.surveyAnswers().get(before);
        assertEquals("4", sent.get("answers[rating]"));
        assertEquals("8", sent.get("answers[recommend]"));
        assertEquals("news", sent.get("answers[mostUsed]"));
        assertEquals("Nice app", sent.get("answers[comment]"));
        assertEquals("false", sent.get("answers[contactMe]"));
        // A question absent from the posted map entirely, not sent even as an empty value.
        assertEquals(null, sent.get("answers[oldQuestion]"));
        assertEquals("shell-row", sent.get("INSTANCE_ID"));
    }

    private static void collect(View view, java.util.List<Class<?>> kinds) {
        kinds.add(view.getClass());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), kinds);
        }
    }

    /** J22: the form dialog refuses a missing answer, stores the entry; the form viewer lists it and reopens it for editing. */
    @Test
    public void formIsStoredListedAndReopened() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        Users.tapRow(main, "My requests");
        Users.runUntilShown(host, "When are you open on Sundays?", 20_000);
        // Row count before the new entry; the wait below detects the list refresh by exactly one
        // more row.
        android.widget.ListView list = (android.widget.ListView) main.findViewById(com.evrorex.R.id.genericfeed_ListView);
        int rows = list.getAdapter().getCount();
        // Opens the form by handing its action link to ActionHandler with the current module.
        ActionHandler.getInstance().handleAction(main, Session.getInstance().getCurrentModule(), "evrorex://launchForm/contact/Contact%20us");
        AlertDialog dialog = dialog(host);
        java.util.List<EditText> inputs = inputs(dialog);
        inputs.get(0).setText("Dora");
        inputs.get(2).setText("Do you have parking?");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One step lets the toast from the refused submit appear.
        host.step();
        assertEquals("Field E-mail is required", ShadowToast.getTextOfLatestToast());
        // A refused submit leaves the dialog open with its inputs kept.
        assertTrue(dialog.isShowing());
        inputs.get(1).setText("dora@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With every required answer set, the click closes the dialog without stepping the app.
        assertTrue(!dialog.isShowing());
        // One stored entry now, and still one after the edit below, so editing replaces the entry
        // instead of adding one.
        assertEquals(1, SurveyHelper.getFormFeedData().getStories().size());
        // the date question nobody touched is stored as the date its button shows
        Object visit = SurveyHelper.getFormFeedData().getStories().get(0).getData().get("visit");
        // Only the shape is checked (year-month-day hours:minutes), since the value depends on the
        // current time.
        assertTrue(String.valueOf(visit), String.valueOf(visit).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // The list is looked up again on each step, since the activity may rebuild it.
        host.runUntil(a -> {
            android.widget.ListView l = a.findViewById(com.evrorex.R.id.genericfeed_ListView);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == rows + 1;
        }, 20_000);
        list = (android.widget.ListView) main.findViewById(com.evrorex.R.id.genericfeed_ListView);
        int last = list.getAdapter().getCount() - 1;
        // Building the last row through the adapter works even when it is scrolled out of view.
        View row = list.getAdapter().getView(last, null, list);
        java.util.ArrayList<View> shown = new java.util.ArrayList<>();
        row.findViewsWithText(shown, "Do you have parking?", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // Clicking the stored entry reopens it in a new dialog filled with its answers.
        list.performItemClick(row, last, list.getAdapter().getItemId(last));
        AlertDialog reopened = dialog(host);
        // Reference inequality shows a new dialog, not the first one still around.
        assertTrue(reopened != dialog);
        inputs = inputs(reopened);
        assertEquals("Dora", inputs.get(0).getText().toString());
        inputs.get(2).setText("And for bikes?");
        reopened.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, SurveyHelper.getFormFeedData().getStories().size());
        assertEquals("And for bikes?", SurveyHelper.getFormFeedData().getStories().get(0).getData().get("message"));
    }

    /** The form's caption is a little larger than plain text, on any screen density. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void formCaptionGrowsSlightlyOnADenseScreen() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        ActionHandler.getInstance().handleAction(main, Session.getInstance().getCurrentModule(), "evrorex://launchForm/contact/Contact%20us");
        java.util.ArrayList<View> captions = new java.util.ArrayList<>();
        dialog(host).getWindow().getDecorView().findViewsWithText(captions, "Contact us", View.FIND_VIEWS_WITH_TEXT);
        // Keeps only matches whose grandparent is a ScrollView, i.e. the caption inside the
        // scrolling form body.
        captions.removeIf(v -> !(v.getParent().getParent() instanceof android.widget.ScrollView));
        // getTextSize is in pixels, so at xhdpi (density 2) this requires exactly 2 pixels more
        // than a default TextView, where 2sp would be 4 pixels; the tolerance covers float
        // rounding.
        assertEquals(new android.widget.TextView(main).getTextSize() + 2, ((android.widget.TextView) captions.get(0)).getTextSize(), 0.01f);
    }

    /** J22: the story editor posts a story whose data holds a field without a value. */
    @Test
    public void storyEditorPostsAStoryWithAnEmptyField() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        com.evrorex.service.config.transfer.FeedStoryModel story = new com.evrorex.service.config.transfer.FeedStoryModel();
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("title", "Spring fair");
        // HashMap accepts the null value, which Map.of would reject.
        data.put("photo", null);
        story.setData(data);
        // Position 0 of the session holds the story the editor opens on.
        Session.getInstance().setCurrentStory(0, story);
        ActionHandler.getInstance().handleAction(main, Session.getInstance().getModuleById(304), "evrorex://launchStoryEditor");
        AlertDialog dialog = dialog(host);
        // The editor shows the story's title in its first input.
        assertEquals("Spring fair", inputs(dialog).get(0).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Submitting must close the dialog despite the null field.
        assertTrue(!dialog.isShowing());
    }
}
