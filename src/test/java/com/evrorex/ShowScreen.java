package com.evrorex;

import android.app.Activity;
import com.evrorex.ui.activities.ABActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric, its host, against the stand-in server: the launcher
 * SplashActivity, the splash and the configuration load, then the first module in ABActivity, and
 * prints what the screen shows. Not a test (surefire's default includes skip the name); run it
 * with {@code mvn -q test-compile exec:exec}. Robolectric builds its sandbox only through its
 * JUnit runner, so main() drives JUnit.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ShowScreen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() {
        Host host = Host.launch();
        Activity main = host.runUntil(ABActivity.class, 60_000);
        host.runUntil(a -> a.findViewById(R.id.navigation_fragment_container) != null
                && ((android.view.ViewGroup) a.findViewById(R.id.navigation_fragment_container)).getChildCount() > 0, 30_000);
        System.out.println("Launched " + main.getClass().getName() + " in " + main.getApplication().getClass().getName());
        System.out.print(Host.describe(main));
    }
}
