/*
 * Shows a one-button dialog whose button label comes from the localization.
 */
package com.evrorex.ui.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrorex.ui.activities.BaseActivity;

/**
 * Simple message dialogs.
 */
public class AlertBuilder {

    /**
     * Shows the message with an OK button; does nothing for a finishing activity.
     */
    public static void messageBox(BaseActivity baseActivity, String message) {
        // Showing a dialog on a finishing activity risks a window error, so null and finishing
        // activities are skipped.
        if (baseActivity == null || baseActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(baseActivity)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is cancelable, so back also closes it; the button does
                        // nothing but dismiss.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
