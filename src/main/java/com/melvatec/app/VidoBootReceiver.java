/*
 * Handles any broadcast without checking its action: it creates notification channels and
 * schedules a VidoNotifyJobService job six seconds later.
 */
package com.melvatec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VidoBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        VidoNotificationHelper.ensureChannels(context);
        VidoNotifyJobService.scheduleNextJob(context, 6_000L);
    }
}
