/*
 * Each method builds an explicit Intent for one of the app's activities from the application
 * context held by Session. Callers therefore need no Activity, and they must add any flags or
 * extras themselves.
 */
package com.evrorex.ui.framework;

import android.content.Intent;

import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.MapActivity;
import com.evrorex.ui.activities.NotepadActivity;

/**
 * The intents of the app's own screens, without extras.
 */
public class IntentFactory {

    public static Intent getDefaultIntent() {
        return new Intent(Session.getInstance().getApplicationContext(), ABActivity.class);
    }

    public static Intent getMapActivity() {
        return new Intent(Session.getInstance().getApplicationContext(), MapActivity.class);
    }

    public static Intent getNotepadActivity() {
        return new Intent(Session.getInstance().getApplicationContext(), NotepadActivity.class);
    }
}
