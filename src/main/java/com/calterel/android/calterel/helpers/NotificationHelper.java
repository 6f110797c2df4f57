/*
 * Process-wide builder and poster of push notifications. The singleton creates the general channel
 * once. getNotificationGeneal wraps a message into a notification whose tap starts MainActivity
 * with action "gcm_notification" and the extras not_type and not_id. notify posts it through the
 * NotificationManager kept by the singleton.
 */
package com.calterel.android.calterel.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;

/**
 * Builds and posts the push notifications of the GCM path on a notification channel (Android O and
 * later); a tap opens MainActivity with the message's type and id.
 */
public class NotificationHelper {

    /**
     * This is the channel id used for both channel creation and every notification built here.
     * Changing it creates a new channel on the device.
     */
    private static final String CHANNEL_GENERAL = "calterel_general";

    private static NotificationHelper instance;

    private final Context context;
    private final NotificationManager notificationManager;

    private NotificationHelper(Context context) {
        // The application context avoids holding the activity or service that first asked for the
        // instance.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O; calling createNotificationChannel again with the same id
        // does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_GENERAL,
                    this.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Only the first caller's context is used. Later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * The same notification as the pre-Oreo path of GcmJobIntentService, on the general channel.
     */
    public Notification getNotificationGeneal(String msg, String type, String id) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction("gcm_notification");
        notificationIntent.putExtra("not_type", type);
        notificationIntent.putExtra("not_id", id);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the top instead of stacking
        // another one on it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The type must be a numeric string, or parseInt throws NumberFormatException. It also
        // serves as the request code, so notifications of the same type share one PendingIntent.
        // FLAG_UPDATE_CURRENT then replaces its extras with the latest ones. Example: types "2"
        // and "2" with ids "5" and "7" both open with not_id "7". FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(type), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification once it is tapped. BigTextStyle shows the whole
        // message when expanded, and the content text shows it collapsed.
        return new NotificationCompat.Builder(context, CHANNEL_GENERAL)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(ContextCompat.getColor(context, R.color.notification_color))
                .setContentTitle("calteRel")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setTicker(msg)
                .setContentIntent(contentIntent)
                .build();
    }

    /**
     * Posting again with the same id replaces the notification already shown under that id.
     */
    public void notify(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }
}
