/*
 * Broadcast receiver that turns two system events into a widget refresh, each tagged with its own
 * analytics trigger.
 */
package com.calterel.android.calterel.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the placed widgets after a reboot and after an app update, when no scheduled work of
 * the previous process is left to do it.
 */
public class WidgetRefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; the trigger constant tells the refresh which event caused
        // it.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            WidgetNotification.refreshWidgets(context, WidgetUpdateAnalytics.TRIGGER_BOOT);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            WidgetNotification.refreshWidgets(context, WidgetUpdateAnalytics.TRIGGER_APP_UPDATED);
        }
    }
}
