/*
 * Drives the chat screen under Robolectric. It opens the screen from the shell and checks which
 * messages load, then sends a message through the view's own input and button. Finally it posts a
 * message as another client over HTTP and waits for the open screen to show it. find walks the
 * view tree to reach the chat widgets, and count reads the quoted texts that Host.describe
 * produces.
 */
package com.evrorex.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import com.evrorex.Host;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.views.ChatView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Depth-first, pre-order search: returns the view itself if it has the type, else the first
     * match among its children in child order, or null when nothing below matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Counts how often the text appears wrapped in double quotes, the way describe shows view
     * texts. Quoting the pattern keeps regex characters literal, and the -1 limit keeps trailing
     * empty parts so a match at the very end still counts. Example: "a \"x\" b \"x\"" splits into
     * three parts, giving 2.
     */
    private static int count(String screen, String text) {
        return screen.split(java.util.regex.Pattern.quote("\"" + text + "\""), -1).length - 1;
    }

    /** J23: the channel's messages load (chat messages only), a sent message reaches the server and shows once, and the screen refreshes. */
    @Test
    public void channelLoadsSendsAndRefreshes() throws Exception {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        Users.tapRow(main, "Chat");
        // Waiting for a known message means the describe below sees a loaded channel.
        Users.runUntilShown(host, "Hi Bob, glad to be here.", 15_000);
        String screen = Host.describe(main);
        assertTrue(screen, screen.contains("\"Welcome to the General channel!\""));
        assertFalse(screen, screen.contains("bob joined"));

        ChatView chat = find(main.getWindow().getDecorView(), ChatView.class);
        // nanoTime makes the text unique, so count only matches this run's message.
        String text = "Hello from the test " + System.nanoTime();
        find(chat, EditText.class).setText(text);
        find(chat, ImageButton.class).performClick();
        // The input clearing is taken as the end of the send; the count must then be exactly 1,
        // neither missing nor doubled.
        host.runUntil(a -> find(chat, EditText.class).getText().length() == 0, 20_000);
        assertEquals(1, count(Host.describe(main), text));

        // the screen polls while open: another member's message comes in, and the sent one is still there once
        String other = "Hello from another phone " + System.nanoTime();
        // Only spaces are form-encoded (as +), which is enough for this text of letters, digits
        // and spaces.
        post("channelId=6f1c1a52-3a7e-4c55-9a51-0c3e7d1f2a10&type=1&body=" + other.replace(' ', '+'));
        Users.runUntilShown(host, other, 20_000);
        // The refresh that brought the other message must not duplicate the sent one.
        assertEquals(1, count(Host.describe(main), text));
    }

    /** Another client's message, sent to the stand-in chat server. */
    private static void post(String form) throws java.io.IOException {
        // Setting doOutput and writing a body makes this a POST; the test fails unless the status
        // is 200.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18080/chat/SendMessage").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
    }
}
