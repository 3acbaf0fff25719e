package com.evrorex.maps;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.ui.activities.ABActivity;

/** What the maps tests share: the started app, and finding views the way a user sees them. */
final class MapsUi {
    final Host host;
    final ABActivity main;

    private MapsUi(Host host, ABActivity main) {
        this.host = host;
        this.main = main;
    }

    /** Launches the app and waits for the shell grid. */
    static MapsUi launch() {
        Host host = Host.launch();
        ABActivity main = host.runUntil(ABActivity.class, 60_000);
        MapsUi ui = new MapsUi(host, main);
        ui.until(a -> ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
        // statics outlive a test method, so the app may resume at the module of the last one: go home, as the user would
        com.evrorex.ui.framework.RequestProcessor.getInstance().request(main, new com.evrorex.ui.framework.RequestInfo(
                com.evrorex.ui.framework.Session.getInstance().getModuleByRouteId("home"), com.evrorex.service.config.transfer.enums.SLNavigationLocation.unknown));
        ui.until(a -> first(a.findViewById(R.id.navigation_fragment_container), AbsListView.class) != null);
        return ui;
    }

    /** Taps the shell grid item with the given title (scrolled to: the grid's adapter gives its row). */
    void tap(String title) {
        AbsListView grid = first(until(a -> first(a.findViewById(R.id.navigation_fragment_container), AbsListView.class) != null)
                .findViewById(R.id.navigation_fragment_container), AbsListView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if (find(row, title) != null) {
                row.performClick();
                host.step();
                return;
            }
        }
        throw new AssertionError("no shell item " + title + "\n" + Host.describe(main));
    }

    /** Runs the app until the condition holds; on a timeout the failure shows the screen. */
    Activity until(java.util.function.Predicate<Activity> condition) {
        try {
            return host.runUntil(condition, 20_000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\n" + Host.describe(host.front()), e);
        }
    }

    /** The first shown TextView (under root) whose text equals the given one, or null. */
    static TextView find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first shown view of the type under root, or null. */
    static <T extends View> T first(View root, Class<T> type) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = first(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    /** Taps the list row (in the list column) that shows the text. */
    void tapRow(String text) {
        View row = find(until(a -> find(a.findViewById(R.id.navigation_fragment_container), text) != null)
                .findViewById(R.id.navigation_fragment_container), text);
        android.widget.ListView list = first(host.front().findViewById(R.id.navigation_fragment_container), android.widget.ListView.class);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.step();
    }

    /** The shown button with the text. */
    android.widget.Button button(String text) {
        return (android.widget.Button) find(until(a -> find(a.getWindow().getDecorView(), text) instanceof android.widget.Button)
                .getWindow().getDecorView(), text);
    }

    /** Fills the DVR form and saves it. */
    void fillDvr(String name, String ip, String port, String user, String password) {
        Activity a = until(x -> x.findViewById(R.id.dvr_save) != null && x.findViewById(R.id.dvr_save).isShown());
        ((TextView) a.findViewById(R.id.dvr_name)).setText(name);
        ((TextView) a.findViewById(R.id.dvr_ipaddress)).setText(ip);
        ((TextView) a.findViewById(R.id.dvr_port)).setText(port);
        ((TextView) a.findViewById(R.id.dvr_userid)).setText(user);
        ((TextView) a.findViewById(R.id.dvr_password)).setText(password);
        a.findViewById(R.id.dvr_save).performClick();
        host.step();
    }

    /** Taps the shown view that holds the text and reacts to taps (the text itself or a row around it). */
    void tapText(String text) {
        View v = find(until(a -> shows(a, text)).getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        host.step();
    }

    /** Back to the home module, as the user would before leaving the app. */
    void home() {
        com.evrorex.ui.framework.RequestProcessor.getInstance().request(main, new com.evrorex.ui.framework.RequestInfo(
                com.evrorex.ui.framework.Session.getInstance().getModuleByRouteId("home"), com.evrorex.service.config.transfer.enums.SLNavigationLocation.unknown));
        until(a -> first(a.findViewById(R.id.navigation_fragment_container), AbsListView.class) != null);
    }
}
