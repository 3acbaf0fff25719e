// Stand-in for the Vivox voice SDK (com.vivox.*, native, not served): the real helper copies a CA
// certificate bundle from the app's assets for the SDK's TLS connections. The stand-in voice client
// (VxClient) speaks plain HTTP to the loopback stand-in server and needs no bundle, so this only
// checks its argument.
package com.vivox.service;

import android.content.Context;

public class CABundleHelper {

    public static void useCABundleFromAssets(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }
}
