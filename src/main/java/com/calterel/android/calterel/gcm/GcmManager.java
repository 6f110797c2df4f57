/*
 * Starts push registration from a context. Whether a stored GCM registration id exists decides
 * between a fresh registration and a background settings update sent to the server.
 */
package com.calterel.android.calterel.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device for push messages, as the old home screen does on start: without a registration id the
 * device registers with GCM (its id then reaches the push server), otherwise the push server gets the current
 * notification settings (ServerUtilities.updateEvents) in the background.
 */
public class GcmManager {
	private final Context context;

	public GcmManager(Context context) {
		// The application context is kept, so an activity passed in is not held for the lifetime
		// of this object.
		this.context = context.getApplicationContext();
	}

	public void registerDeviceForGCM() {
		// Both checks run before the stored id is read, so a failing check stops the method before
		// any registration or server call.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		// An empty registration id means the device has no registration yet.
		if (regId.equals("")) {
			GCMRegistrar.register(context, CommonUtilities.SENDER_ID);
		} else {
			// ServerUtilities.updateEvents runs on an AsyncTask so the server call stays off the
			// calling thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ServerUtilities.updateEvents(context, regId);
					return null;
				}
			}.execute();
		}
	}
}
