/*
 * Checks the app's login rules against the sample server under Robolectric. A gated request or a
 * deep link must resume after login, and failed logins or broken replies must keep the dialog up
 * with an error toast. Further tests cover the registration and forgotten-password forms, a
 * passcode gate, a CAS login that waits for web-socket data, and a login dialog without a login
 * action. Several tests change the served auth configuration through SampleData.serveChanged,
 * which restore undoes after each test. Tests that log in end by logging out and requesting module
 * 1, so the next test starts from the home module.
 */
package com.evrorex.users;

import com.evrorex.SampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import com.evrorex.Host;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.helpers.WebIntentHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    /**
     * Runs after every test, including a failed one, so a changed auth configuration never carries
     * into a later test.
     */
    @After
    public void restore() {
        SampleData.restore();
    }

    /**
     * Waits until an ABActivity is in front and the session's current module has id 301, the
     * module the Members row opens in these tests.
     */
    private static void waitForMembers(Host host) {
        host.runUntil(a -> a instanceof ABActivity && Session.getInstance().getCurrentModule() != null
                && Session.getInstance().getCurrentModule().getModuleId() == 301, 20_000);
    }

    @Test
    public void afterLoginTheInterruptedRequestRouteOrUniverseOpens() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);

        // Requests module 301 directly while logged out; the login that follows must resume this
        // interrupted request.
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(301), SLNavigationLocation.unknown));
        Users.logIn(host, "alice", "wonderland");
        waitForMembers(host);

        // Both a module-switch link and a universe link must reach module 301 after login.
        for (String link : new String[] {"evrorex://switchToModule/members", "evrorex://universe/members"}) {
            // Logs out and returns to module 1 before each link, so every round starts logged out
            // from the home module.
            AuthHelper.logout(main, null);
            RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(1), SLNavigationLocation.unknown));
            host.runUntil(a -> Session.getInstance().getCurrentModule().getModuleId() == 1, 10_000);
            WebIntentHelper.getInstance().routeWebIntent(main, Uri.parse(link));
            Users.logIn(host, "bob", "builder");
            waitForMembers(host);
            // Only bob's roles are stored, joined by commas.
            assertEquals("member,editor", com.evrorex.service.util.IOHelper.getSharedPreferences("auth_roles", ""));
        }
        // the session's module outlives this method (a device would start a new process): leave the home module
        AuthHelper.logout(main, null);
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(1), SLNavigationLocation.unknown));
        host.runUntil(a -> Session.getInstance().getCurrentModule().getModuleId() == 1, 10_000);
    }

    @Test
    public void badCredentialsAndBrokenRepliesShowAnErrorAndKeepTheDialog() throws Exception {
        // Points the registration and forgot-password actions at URLs that do not serve their
        // replies, so the two later submits fail in different ways.
        SampleData.serveChanged("parts/auth.json", auth -> {
            Users.action(auth, "registration").put("url", "http://127.0.0.1:18080/files/EVRX0033/auth/help.html");
            Users.action(auth, "forgotPassword").put("url", "http://127.0.0.1:1/nothing");
        });
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        Users.tapRow(main, "Log in");
        Users.logIn(host, "alice", "queen");
        assertEquals("Wrong user name or password.\n", ShadowToast.getTextOfLatestToast());
        // The refused login leaves the dialog in front.
        AuthActivity auth = (AuthActivity) host.front();
        assertFalse(AuthHelper.isLoggedIn());

        // Read through the app's localization, so the assert follows the configured wording.
        String badCredentials = com.evrorex.ui.helpers.ConfigHelper.localize("bad_credentials_message");
        auth.findViewById(com.evrorex.R.id.register_button).performClick();
        Users.field(auth, "username").setText("carol");
        Users.field(auth, "password").setText("secret");
        Users.field(auth, "email").setText("carol@example.com");
        Users.submit(host, auth);
        assertEquals(badCredentials, ShadowToast.getTextOfLatestToast());

        auth.findViewById(com.evrorex.R.id.forgot_password_button).performClick();
        Users.field(auth, "email").setText("carol@example.com");
        Users.submit(host, auth);
        // The failed forgot-password request shows the critical error message plus a newline, and
        // the dialog stays.
        assertEquals(com.evrorex.ui.helpers.ConfigHelper.localize("critical_error_message") + "\n", ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() == auth && !AuthHelper.isLoggedIn());
        Users.close(host, auth);
    }

    @Test
    public void registrationAndForgotPasswordSendTheirForms() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        Users.tapRow(main, "Log in");
        // Waits until the login dialog is the front activity and returns it.
        AuthActivity auth = host.runUntil(AuthActivity.class, 10_000);

        auth.findViewById(com.evrorex.R.id.register_button).performClick();
        String form = Host.describe(auth);
        // Register switches the form to registration: an E-mail field marked required and a team
        // choice appear.
        assertTrue(form, form.contains("\"E-mail*\"") && form.contains("\"Blue team\""));
        Users.field(auth, "username").setText("dave");
        Users.field(auth, "password").setText("pass1234");
        Users.submit(host, auth);
        // This refusal's toast has no trailing newline, while the three replies below end with
        // one.
        assertEquals("Field E-mail is required.", ShadowToast.getTextOfLatestToast());
        Users.field(auth, "email").setText("dave@example.com");
        Users.field(auth, "username").setText("bob");
        // A taken name is refused; resubmitting the same form with a free name then registers.
        Users.submit(host, auth);
        assertEquals("The user name bob is taken.\n", ShadowToast.getTextOfLatestToast());
        Users.field(auth, "username").setText("dave");
        Users.submit(host, auth);
        assertEquals("Welcome, dave. You can log in now.\n", ShadowToast.getTextOfLatestToast());

        auth.findViewById(com.evrorex.R.id.forgot_password_button).performClick();
        Users.field(auth, "email").setText("bob@example.com");
        Users.submit(host, auth);
        assertEquals("A reset link was sent to bob@example.com.\n", ShadowToast.getTextOfLatestToast());
        Users.close(host, auth);
    }

    /** The passcode gate (an app without a login action): a wrong code is refused, the configured one opens the module and is kept. */
    @Test
    public void passcodeGateAcceptsTheConfiguredCodeOnce() throws Exception {
        // A passcode with the login action removed turns the gate into a passcode prompt.
        SampleData.serveChanged("parts/auth.json", auth -> {
            auth.with("settings").put("authPasscode", "4711");
            ((com.fasterxml.jackson.databind.node.ObjectNode) auth.with("settings").with("authActionSettings").with("authActions")).remove("login");
        });
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        // Wrong code first, then the right one; resetting ShadowDialog before each tap makes
        // dialog wait for that tap's prompt, not the previous one.
        for (String code : new String[] {"1234", "4711"}) {
            org.robolectric.shadows.ShadowDialog.reset();
            Users.tapRow(main, "Members");
            android.app.AlertDialog prompt = FormsTest.dialog(host);
            FormsTest.inputs(prompt).get(0).setText(code);
            prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // One step lets the refusal toast or the module request go through.
            host.step();
        }
        waitForMembers(host);
        // The latest toast is still the wrong code's, so the right code showed none.
        assertEquals("The code is not valid.", ShadowToast.getTextOfLatestToast());

        // Back at home, tapping Members again must open the module with no prompt, because the
        // accepted code was kept.
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(1), SLNavigationLocation.unknown));
        host.runUntil(a -> Users.shell(a) != null && Session.getInstance().getCurrentModule().getModuleId() == 1, 10_000);
        org.robolectric.shadows.ShadowDialog.reset();
        Users.tapRow(main, "Members");
        waitForMembers(host);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == null);
        // Passing the passcode is not a login.
        assertFalse(AuthHelper.isLoggedIn());
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(1), SLNavigationLocation.unknown));
        host.runUntil(a -> Session.getInstance().getCurrentModule().getModuleId() == 1, 10_000);
    }

    /** CAS: the ticket URL (refused for a wrong password), then the web socket's login message with the character ids (refused when it has none). */
    @Test
    public void casLoginWaitsForTheCharacterIdsOfTheWebSocket() throws Exception {
        // Makes the login action CAS, with a ticket URL on the sample server.
        SampleData.serveChanged("parts/auth.json", auth -> Users.action(auth, "login")
                .put("authType", "CAS").put("url", "http://127.0.0.1:18080/auth/EVRX0033/cas"));
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        Users.tapRow(main, "Members");
        // alice with a wrong password fails at the ticket URL; bob has the right password but no
        // character ids, and both attempts end in the same refusal toast.
        for (String[] user : new String[][] {{"alice", "queen"}, {"bob", "builder"}}) { // bob has no characters
            Users.logIn(host, user[0], user[1]);
            assertEquals(com.evrorex.ui.helpers.ConfigHelper.localize("unable_to_log_in_message") + "\n", ShadowToast.getTextOfLatestToast());
            assertFalse(AuthHelper.isLoggedIn());
        }

        Users.logIn(host, "alice", "wonderland");
        waitForMembers(host);
        assertTrue(AuthHelper.isLoggedIn());
        // The two character ids from the web socket are stored comma-joined in the user
        // preferences.
        assertEquals("5428010618015189713,5428010618020694593", com.evrorex.service.util.UserHelper.getUserPreferences().get("characterIds"));
        AuthHelper.logout(main, null);
        RequestProcessor.getInstance().request(main, new RequestInfo(Session.getInstance().getModuleById(1), SLNavigationLocation.unknown));
        host.runUntil(a -> Session.getInstance().getCurrentModule().getModuleId() == 1, 10_000);
    }

    /** A passcode app (no login action): bookmark sync's login dialog has no form to show, so it closes instead of holding the user. */
    @Test
    public void aLoginDialogWithoutItsActionCloses() throws Exception {
        // Removing only the login action leaves the dialog no form to show.
        SampleData.serveChanged("parts/auth.json", auth ->
                ((com.fasterxml.jackson.databind.node.ObjectNode) auth.with("settings").with("authActionSettings").with("authActions")).remove("login"));
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        // Bookmark sync starts AuthActivity; peek checks that start without consuming it.
        com.evrorex.ui.handlers.ActionHandler.getInstance().handleAction(main, Session.getInstance().getCurrentModule(), "module://remoteBookmarkSync");
        assertEquals(AuthActivity.class.getName(), org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        // Two steps let the dialog start, find no form and finish, which returns main to the
        // front.
        host.step();
        host.step();
        assertTrue(String.valueOf(host.front()), host.front() == main);
    }
}
