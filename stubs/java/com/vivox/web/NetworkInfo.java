// Stand-in for the Vivox voice SDK (com.vivox.*, native, not served): the context the SDK uses to
// check the network. The app sets it on every VivoxHelper.getInstance(); VxClient reads it.
package com.vivox.web;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkInfo {
    public static Context context;

    /** True when no context was set (nothing to check) or the device reports a connected network. */
    public static boolean isNetworkAvailable() {
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
