/*
 * Forwards a push token to the Adjust SDK, but only when the token is non-null and the user has
 * notifications enabled for the app.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.adjust.sdk.Adjust;

public class AdjustEventManager {

    public static void setPushToken(Context context, String token) {
        if (token != null && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Adjust.setPushToken(token, context);
        }
    }

    public static void trackEvent(String eventToken) {
    }
}
