/*
 * Reads the push sender id from the core's push connector. It then loads or creates a device token
 * kept in private shared preferences and passes it to registerDeviceToken. The token is stored per
 * sender id, so a new sender id leads to a new token.
 */
package com.calrolin.bdarenaconnector.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaPush;

import java.util.UUID;

/**
 * Registers this device for the arena's push messages once a player is authenticated: it takes
 * the device token kept for the sender id the auth reply named (a new one the first time) and
 * hands it to BDArenaPush.registerDeviceToken, whose callbacks tell the outcome. Nothing happens
 * while the server named no sender id (push not enabled for the app).
 */
public class GCMRegister {

	private static final String PREFS_NAME = "BDArenaGCMRegister";

	private Context context;

	public GCMRegister(Context context) {
		this.context = context;
	}

	public void startGCMRegistration() {
		BDArenaPush push = BDArenaConnectorCore.getInstance().getPushConnector();
		String senderId = push.getGCMSenderID();
		if (senderId == null || senderId.length() == 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The key includes the sender id, so each sender id has its own stored token.
		String token = prefs.getString("token_" + senderId, null);
		if (token == null) {
			// A new token is the sender id, a colon and the random UUID with its dashes removed,
			// which gives 32 hex digits after the colon.
			token = senderId + ":" + UUID.randomUUID().toString().replace("-", "");
			// apply() writes in the background; the token is used at once, without waiting for the
			// write.
			prefs.edit().putString("token_" + senderId, token).apply();
		}
		push.registerDeviceToken(token);
	}
}
