package com.evrorex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's message broadcast (com.google.android.c2dm.intent.RECEIVE) and
 * places its message and link in the notification bar.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CommonUtilities.generateNotification(context, intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE),
                intent.getStringExtra(CommonUtilities.EXTRA_LINK));
    }
}
