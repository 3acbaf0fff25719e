/*
 * Receives the connect and suspend callbacks of a Google Play services client and writes one debug
 * log line for each under the ConnectionCallbacks tag. The helper passed to the constructor is
 * kept in a field for the instance's lifetime.
 */
package com.evrorex.service.play;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 *
 * ConnectionCallbacks for connection into google play services
 */
class GooglePlayConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    final GooglePlayHelper helper;

    GooglePlayConnectionCallbacks(GooglePlayHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("ConnectionCallbacks", "Connected.");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("ConnectionCallbacks", "Disconnected.");
    }
}
