package com.evrorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evrorex.stubs.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the host's part for the app under Robolectric, and no more: starts the stand-in server,
 * creates the activities the app asks for (the launcher first), runs the main looper, and closes
 * the activities that finish.
 */
public final class Host {
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /** The intents the app sent to other apps (choosers, mail, dialer, viewers), oldest first. */
    public final List<Intent> others = new ArrayList<>();
    private long lastStep = System.currentTimeMillis();
    /** Intents started for a result, and each activity so started with the one that asked (it gets the result). */
    private final Set<Intent> forResult = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Activity, Activity> resultTo = new HashMap<>();

    /** Starts the stand-in server and the launcher activity. */
    public static Host launch() {
        StandInServer.start();
        Host host = new Host();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.start(launch);
        return host;
    }

    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            running.add(Robolectric.buildActivity(type, intent).setup().visible());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front: the newest one that is not finishing. */
    public Activity front() {
        for (int i = running.size() - 1; i >= 0; i--) {
            Activity activity = running.get(i).get();
            if (!activity.isFinishing()) return activity;
        }
        return null;
    }

    /** Runs the app until the condition holds (checked after each pass), or fails after the timeout. */
    public Activity runUntil(Predicate<Activity> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            Activity front = front();
            if (front != null && condition.test(front)) return front;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; in front: " + (front == null ? "nothing" : front.getClass().getName()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the app until an activity of the given type is in front. */
    public <T extends Activity> T runUntil(Class<T> type, long timeoutMillis) {
        return type.cast(runUntil(type::isInstance, timeoutMillis));
    }

    /**
     * One pass: the main looper's work that is due, its clock moved on by the real time since the
     * last pass (as on a device), started activities, finished ones closed.
     */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Activity asking = front();
        for (ShadowActivity.IntentForResult r; asking != null && (r = shadowOf(asking).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode >= 0) forResult.add(r.intent);
        }
        // one started activity a pass, so an app that keeps starting activities still meets the timeout
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            for (ActivityController<? extends Activity> controller : running) {
                if (!controller.get().isFinishing()) shadowOf(controller.get()).getNextStartedActivity();
            }
            // an intent for another app (browser, mail, market) has nothing to start here: it is kept in others
            if (next.getComponent() != null) {
                start(next);
                if (forResult.remove(next) && asking != null) resultTo.put(front(), asking);
            } else {
                others.add(next);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause().stop().destroy();
                // as Android does: the result of an activity started for one goes to the activity that asked
                Activity asker = resultTo.remove(controller.get());
                if (asker != null && !asker.isFinishing()) {
                    shadowOf(asker).receiveResult(controller.get().getIntent(), shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                }
            }
        }
    }

    /** The HTML the screen's web view was last given, "" when none. */
    public static String webData(Activity activity) {
        View web = activity.findViewById(com.evrorex.R.id.webview);
        if (!(web instanceof android.webkit.WebView) || shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL() == null) return "";
        return shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data;
    }

    /** The view tree of an activity, one view a line, with ids and texts. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? " #" + safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        out.append(indent).append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), indent + "  ", out);
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
