/*
 * Passes each received intent unchanged to the job service's work queue. Parsing and display
 * happen in GcmJobIntentService, not in onReceive.
 */
package com.calterel.android.calterel.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM messages and hands each one to GcmJobIntentService, which shows it.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GcmJobIntentService.enqueueWork(context, intent);
    }
}
