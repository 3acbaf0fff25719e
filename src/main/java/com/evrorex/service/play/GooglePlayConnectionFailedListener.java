package com.evrorex.service.play;

import android.app.Dialog;
import android.content.IntentSender;
import android.util.Log;

import com.evrorex.ui.ABApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * OnConnectionFailedListener for failed connections to google play services
 */
class GooglePlayConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener{
    final GooglePlayHelper helper;

    GooglePlayConnectionFailedListener(GooglePlayHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("ConnectionCallbacks", "Connection Failed: " + connectionResult.getErrorCode());
        // With no resolution, the user only sees the error dialog, shown on the main activity with
        // request code 0; an error the user cannot resolve has no dialog and is only logged.
        if (!connectionResult.hasResolution()) {
            // Show a localized error dialog.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                    connectionResult.getErrorCode(), ABApplication.getMainActivity(), 0);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            // The resolution result comes back to the main activity under request code 1. A failed
            // send is only logged.
            try {
                // Launch the resolution for the failed connection.
                connectionResult.startResolutionForResult(ABApplication.getMainActivity(), 1);
            } catch (IntentSender.SendIntentException e) {
                Log.i("ConnectionCallbacks", "Send intent failed", e);
            }
        }

    }
}
