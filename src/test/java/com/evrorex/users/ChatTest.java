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

    private static int count(String screen, String text) {
        return screen.split(java.util.regex.Pattern.quote("\"" + text + "\""), -1).length - 1;
    }

    /** J23: the channel's messages load (chat messages only), a sent message reaches the server and shows once, and the screen refreshes. */
    @Test
    public void channelLoadsSendsAndRefreshes() {
        Host host = Host.launch();
        ABActivity main = Users.start(host);
        Users.tapRow(main, "Chat");
        try { Users.runUntilShown(host, "Hi Bob, glad to be here.", 15_000); } finally { System.out.println(Host.describe(host.front())); }
        String screen = Host.describe(main);
        assertTrue(screen, screen.contains("\"Welcome to the General channel!\""));
        assertFalse(screen, screen.contains("bob joined"));

        ChatView chat = find(main.getWindow().getDecorView(), ChatView.class);
        String text = "Hello from the test " + System.nanoTime();
        find(chat, EditText.class).setText(text);
        find(chat, ImageButton.class).performClick();
        Users.runUntilShown(host, text, 20_000);
        assertEquals("", find(chat, EditText.class).getText().toString());

        // the screen polls every 5 s while open: after two polls the message is still there once
        long until = System.currentTimeMillis() + 11_000;
        host.runUntil(a -> System.currentTimeMillis() > until, 20_000);
        assertEquals(1, count(Host.describe(main), text));
    }
}
