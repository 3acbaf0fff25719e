/*
 * Opens the tutorial twice through its action URI from a started home activity. The first pass
 * checks the first slide's title, graphic and visible page dots, then leaves by the skip link. The
 * second pass jumps the pager to item 1 and fake-drags past it, and passes only once the tutorial
 * activity is finishing.
 */
package com.evrorex.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.tutorial.TutorialActivity;
import com.evrorex.ui.tutorial.TutorialPageIndicator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8 the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void tutorialShowsSlidesAndSkipOrTheLastSlideGoesHome() {
        Host host = Host.launch();
        ABActivity main = Frame.start(host);
        ActionHandler.getInstance().handleAction(main, null, "evrorex://launchTutorial/navintro");
        TutorialActivity tutorial = host.runUntil(TutorialActivity.class, 20_000);
        assertEquals("Welcome to Evrorex", ((TextView) tutorial.findViewById(R.id.textview_title)).getText().toString());
        assertNotNull(((ImageView) tutorial.findViewById(R.id.layout_graphic)).getDrawable());
        TutorialPageIndicator dots = (TutorialPageIndicator) tutorial.findViewById(R.id.page_indicatgor);
        assertEquals(View_VISIBLE, dots.getVisibility());
        tutorial.findViewById(R.id.text_skip).performClick();
        // Because the predicate excludes main, only a home activity started after the skip ends
        // this wait.
        host.runUntil(a -> a instanceof ABActivity && a != main, 20_000);

        // again, to the last slide and past it
        ActionHandler.getInstance().handleAction((ABActivity) host.front(), null, "evrorex://launchTutorial/navintro");
        TutorialActivity again = host.runUntil(TutorialActivity.class, 20_000);
        ViewPager flipper = (ViewPager) again.findViewById(R.id.intro_flipper);
        // The jump to item 1 is made without animation. A single step lets the pager settle there
        // before the fake drag begins.
        flipper.setCurrentItem(1, false);
        host.step();
        flipper.beginFakeDrag();
        // Two leftward drags of 20 pixels each push beyond item 1. When endFakeDrag releases the
        // drag, the pager settles, and the wait below needs the tutorial to be finishing.
        flipper.fakeDragBy(-20);
        flipper.fakeDragBy(-20);
        flipper.endFakeDrag();
        host.runUntil(a -> a instanceof ABActivity && again.isFinishing(), 20_000);
    }

    private static final int View_VISIBLE = android.view.View.VISIBLE;
}
