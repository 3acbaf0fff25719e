package com.evrorex.users;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.robolectric.shadows.ShadowToast;

/** What the tests of this package do as a user: start the app, tap a shell row, fill the login form. */
final class Users {
    private Users() {}


    static ObjectNode action(ObjectNode auth, String mode) {
        return (ObjectNode) auth.with("settings").with("authActionSettings").with("authActions").with(mode);
    }

    /**
     * Waits for the app's main screen and opens the shell. Statics outlive a test method here (not on a device, where
     * a new process starts): the session may still hold the last test's module, so the shell is requested as the home
     * tab does, and a login dialog that module asked for is closed.
     */
    static ABActivity start(Host host) {
        host.runUntil(a -> a instanceof ABActivity || a instanceof AuthActivity, 60_000);
        if (host.front() instanceof AuthActivity) {
            host.front().finish();
            host.step();
        }
        ABActivity main = host.runUntil(ABActivity.class, 10_000);
        if (shell(main) == null) {
            RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(1), SLNavigationLocation.unknown));
        }
        host.runUntil(a -> shell(a) != null && shell(a).getChildCount() > 0, 30_000);
        return main;
    }

    static AbsListView shell(Activity activity) {
        View grid = activity.findViewById(R.id.shell_GridView);
        return (AbsListView) (grid != null ? grid : activity.findViewById(R.id.shell_ListView));
    }

    /** Taps the shell row with this title (rows below the fold are built through the adapter). */
    static void tapRow(Activity activity, String title) {
        AbsListView shell = shell(activity);
        for (int i = 0; i < shell.getAdapter().getCount(); i++) {
            View row = shell.getAdapter().getView(i, null, shell);
            TextView text = row.findViewById(R.id.shell_title);
            if (text != null && title.contentEquals(text.getText())) {
                if (row.hasOnClickListeners()) row.performClick();
                else shell.performItemClick(row, i, shell.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no shell row " + title);
    }

    /** The login dialog's field of this form name. */
    static EditText field(Activity auth, String formName) {
        return auth.getWindow().getDecorView().findViewWithTag(formName);
    }

    /** Fills the login form and taps continue; waits until the dialog closes or a toast comes. */
    static void logIn(Host host, String user, String password) {
        AuthActivity auth = host.runUntil(AuthActivity.class, 10_000);
        field(auth, "username").setText(user);
        field(auth, "password").setText(password);
        submit(host, auth);
    }

    static void submit(Host host, Activity auth) {
        ShadowToast.reset();
        auth.findViewById(R.id.continue_button).performClick();
        host.runUntil(a -> !(a instanceof AuthActivity) || ShadowToast.getLatestToast() != null, 20_000);
    }

    /** Closes an open login dialog, so its stop clears the app's "login shown" flag, a static the next test sees. */
    static void close(Host host, Activity auth) {
        auth.finish();
        host.step();
    }

    /** Runs the app until a view showing this text is on the front screen. */
    static Activity runUntilShown(Host host, String text, long timeout) {
        return host.runUntil(a -> Host.describe(a).contains("\"" + text), timeout);
    }

    static String describeAll(ViewGroup group) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) out.append(group.getChildAt(i)).append('\n');
        return out.toString();
    }
}
