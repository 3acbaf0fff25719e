// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, not served): why a
// player could not be initialized. The service errors can be fixed by the user (install, update or
// enable the YouTube app); getErrorDialog explains them.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID,
    INVALID_APPLICATION_SIGNATURE;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED || this == SERVICE_INVALID;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        String message;
        switch (this) {
            case SERVICE_MISSING:
                message = "Get the YouTube app to play this video.";
                break;
            case SERVICE_VERSION_UPDATE_REQUIRED:
                message = "Update the YouTube app to play this video.";
                break;
            case SERVICE_DISABLED:
                message = "Enable the YouTube app to play this video.";
                break;
            default:
                message = "The YouTube app can't play this video (" + name() + ").";
                break;
        }
        return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
    }
}
