/*
 * Walks one login round trip. Tapping a gated row opens the login dialog and a missing password is
 * refused. Valid credentials then log in and open the module, and the Log out row clears the
 * stored user data. The Users helpers drive the dialog, and results are read back from AuthHelper
 * and shared preferences.
 */
package com.evrorex.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrorex.Host;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.ui.framework.Session;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** J20: a login-gated row asks for a login, refuses an empty field, then logs in and opens the module; logout clears it. */
    @Test
    public void loginFromGatedModuleThenLogout() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        Users.tapRow(main, "Members");
        AuthActivity auth = host.runUntil(AuthActivity.class, 10_000);
        String form = Host.describe(auth);
        // describe quotes each view's text; the asterisk marks the required fields.
        assertTrue(form, form.contains("\"User name*\"") && form.contains("\"Password*\""));
        assertTrue(form, form.contains("\"Log in\"") && form.contains("\"Register\"") && form.contains("\"Forgot password?\""));

        Users.field(auth, "username").setText("alice");
        Users.submit(host, auth);
        // The empty password is refused with a toast and the user stays logged out.
        assertEquals("Field Password is required.", ShadowToast.getTextOfLatestToast());
        assertFalse(AuthHelper.isLoggedIn());

        Users.logIn(host, "alice", "wonderland");
        // Waits for main back in front with module 301 current.
        host.runUntil(a -> a == main && Session.getInstance().getCurrentModule() != null
                && Session.getInstance().getCurrentModule().getModuleId() == 301, 20_000);
        assertTrue(AuthHelper.isLoggedIn());
        // Login stores the roles, the user name and the user data in shared preferences; the user
        // data is only checked for a known id.
        assertEquals("member", IOHelper.getSharedPreferences("auth_roles", ""));
        assertEquals("alice", IOHelper.getSharedPreferences("user_name", ""));
        assertTrue(IOHelper.getSharedPreferences("user_data", "").contains("0b7e2d3c-7d2e-4a8e-9d55-3f1f8a0c1a01"));

        // Back leaves the module for the shell, where the Log out row is.
        main.onBackPressed();
        host.runUntil(a -> Users.shell(a) != null, 10_000);
        Users.tapRow(main, "Log out");
        host.step();
        assertFalse(AuthHelper.isLoggedIn());
        // Logout empties the stored user data.
        assertEquals("", IOHelper.getSharedPreferences("user_data", ""));
    }
}
