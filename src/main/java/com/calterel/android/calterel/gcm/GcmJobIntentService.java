/*
 * Does the same push handling as the IntentService version, but as a JobIntentService queued
 * through enqueueWork. onHandleWork validates the message, applies the notification preferences
 * and then picks how to show it by Android version. Below Android O it builds the notification
 * directly with NotificationCompat; from O on it delegates building and posting to
 * NotificationHelper. In both paths the message type string becomes the notification id.
 */
package com.calterel.android.calterel.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.helpers.NotificationHelper;

public class GcmJobIntentService extends JobIntentService {
    /**
     * Every enqueueWork call for this service passes this same job id.
     */
    static final int JOB_ID = 1000;

    /**
     * Entry point for callers: queues the intent, which later reaches onHandleWork on a background
     * thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmJobIntentService.class, JOB_ID, work);
    }


    /**
     * Posts under the parsed type as id, so a later message of the same type replaces the earlier
     * notification, as in the pre-O path.
     */
    private void sendNotification(String msg, String not_type, String not_id){
        Notification not = NotificationHelper.getInstance(this).getNotificationGeneal(msg, not_type, not_id);
        NotificationHelper.getInstance(this).notify(Integer.parseInt(not_type), not);
    }

    private void sendNotificationBeforeOreo(String msg, String not_type, String not_id) {

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("gcm_notification");
        notificationIntent.putExtra("not_type", not_type);
        notificationIntent.putExtra("not_id", not_id);
        notificationIntent.setFlags(  Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The type doubles as request code; with FLAG_UPDATE_CURRENT, a pending intent for the
        // same type gets its extras replaced by the newest message's.
        PendingIntent contentIntent = PendingIntent.getActivity(this, Integer.parseInt(not_type), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setColor(getResources().getColor(R.color.notification_color))
                        .setContentTitle("calteRel")
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setTicker(msg);


        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(Integer.parseInt(not_type), mBuilder.build());
    }
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean notificationsEnabled = pref.getBoolean("notification_enabled", true);
                // With the global switch off nothing is shown, whatever the message type.
                if (notificationsEnabled) {
                    boolean notificationsEarthEnabled 	= pref.getBoolean("notification_earthquakes_enabled", true);
                    String msg 				   			= extras.getString("message");
                    String not_type 					= extras.getString("type");
                    String not_id 						= extras.getString("id");
                    // True for SDK levels below Android O; it selects the builder path in both
                    // branches below.
                    boolean isLegacyApp = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O;
                    //Se la notifica è di tipo earthquake e in preferenze non sono abilitate le notifiche del terremoto non viene fatta comparire nessuna notifica
                    if (!not_type.equalsIgnoreCase("9")) {
                        if(isLegacyApp){
                            sendNotificationBeforeOreo(msg, not_type, not_id);
                        } else {
                            sendNotification(msg, not_type, not_id);
                        }

                    }
                    else if (not_type.equalsIgnoreCase("9") && notificationsEarthEnabled) {
                        if(isLegacyApp){
                            sendNotificationBeforeOreo(msg, not_type, not_id);
                        } else {
                            sendNotification(msg, not_type, not_id);
                        }
                    }
                }
            }
        }
    }
}
