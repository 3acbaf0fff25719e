package com.evrorex.frame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.ui.activities.ABActivity;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.List;

/** What the frame tests share: the start to the first screen, a changed copy of the sample data, the texts on screen. */
final class Frame {
    private static final ObjectMapper JSON = new ObjectMapper();

    private Frame() {}

    /** Launches the app and runs it until the first module shows in ABActivity. */
    static ABActivity start(Host host) {
        ABActivity main = host.runUntil(ABActivity.class, 60_000);
        // the shell's rows come with the first layout after the fragment
        host.runUntil(a -> !texts(a.findViewById(R.id.navigation_fragment_container)).isEmpty(), 30_000);
        return main;
    }

    static boolean shows(Activity a, int containerId) {
        View v = a.findViewById(containerId);
        return v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0;
    }

    /** The texts of the visible text views under root, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The first visible view under root whose text is the given one. */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row (the list or grid item) that holds the text. */
    static View row(View root, String text) {
        View v = withText(root, text);
        while (v != null && !(v.getParent() instanceof android.widget.AbsListView)) v = (View) v.getParent();
        return v;
    }

    /** Lets the app run for the given time. */
    static void run(Host host, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host.step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Logs in on the login screen in front, as alice, and runs until it closes. */
    static void login(Host host) {
        Activity auth = host.runUntil(com.evrorex.ui.activities.AuthActivity.class, 30_000);
        ((TextView) auth.findViewById(R.id.authbuilder).findViewWithTag("username")).setText("alice");
        ((TextView) auth.findViewById(R.id.authbuilder).findViewWithTag("password")).setText("wonderland");
        auth.findViewById(R.id.continue_button).performClick();
        host.runUntil(a -> a != auth && auth.isFinishing(), 30_000);
    }
}
