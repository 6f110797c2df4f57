/*
 * Handles incoming push intents on a background IntentService thread and turns data messages into
 * notifications. onHandleIntent checks that the intent has extras and is a plain message, then
 * reads the user's notification preferences. Messages that pass are handed to sendNotification,
 * which builds a notification that opens MainActivity with the message's type and id.
 */
package com.calterel.android.calterel.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * The type string is used as both notification id and PendingIntent request code, so it must
	 * parse as an int; a new message of type "3" replaces the shown type-3 notification, and
	 * FLAG_UPDATE_CURRENT refreshes the extras of its pending intent.
	 */
	private void sendNotification(String msg, String not_type, String not_id) {
		mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// MainActivity receives the action "gcm_notification" and the "not_type" and "not_id"
		// extras; CLEAR_TOP brings an existing instance to the front instead of stacking another.
		notificationIntent.setAction("gcm_notification");
		notificationIntent.putExtra("not_type", not_type);
		notificationIntent.putExtra("not_id", not_id);
		notificationIntent.setFlags(  Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, Integer.parseInt(not_type), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setAutoCancel(true)
		.setSmallIcon(R.drawable.app_icon_small)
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
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.
					MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Both preferences default to true, so notifications show until the user turns
				// them off.
				boolean notificationsEnabled = pref.getBoolean("notification_enabled", true);
				if (notificationsEnabled) {
					boolean notificationsEarthEnabled 	= pref.getBoolean("notification_earthquakes_enabled", true);
					String msg 				   			= extras.getString("message");
					String not_type 					= extras.getString("type");
					String not_id 						= extras.getString("id");
					//Se la notifica è di tipo earthquake e in preferenze non sono abilitate le notifiche del terremoto non viene fatta comparire nessuna notifica
					if (!not_type.equalsIgnoreCase("9")) {
						sendNotification(msg, not_type, not_id);
					}
					else if (not_type.equalsIgnoreCase("9") && notificationsEarthEnabled) {
						sendNotification(msg, not_type, not_id);
					}
				}
			}
		}

	}

}
