/*
 * The constructor stores the context in a static field, so orientation follows the context passed
 * last and reads portrait until one is given. The advertising ID is fetched by binding to the
 * service, waiting for its binder on a one-slot queue, and reading both values through raw Parcel
 * transactions before unbinding.
 */
package com.peltevel.android.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device environment the player reports: screen orientation and the advertising ID.
 */
public class OISenv {

	/**
	 * Static and shared by every instance, so each new OISenv replaces it.
	 */
	private static Context context;

	public OISenv(Context ctx) {
		context = ctx;
	}

	/**
	 * "portrait" or "landscape", from the current configuration.
	 */
	public static String orientation() {
		// Anything other than landscape, including an undefined orientation, reports portrait.
		if (context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return "landscape";
		}
		return "portrait";
	}

	/**
	 * Asks the Google Play services advertising ID service for the ID. It blocks, so it must not
	 * run on the main thread, and it throws when the service is missing or does not answer.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		// Throws NameNotFoundException when the package is absent, before any bind is tried.
		context.getPackageManager().getPackageInfo("com.google.android.gms", 0);

		// The connection callback runs on the main thread, so the binder is handed to the waiting
		// caller through this queue. With capacity 1, offer drops a second connection instead of
		// blocking.
		final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				queue.offer(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IllegalStateException("Advertising ID service not available");
		}
		try {
			// Waits at most 10 seconds. The unbind in finally runs whether the reads succeed, time
			// out or throw.
			IBinder binder = queue.poll(10, TimeUnit.SECONDS);
			if (binder == null) throw new IllegalStateException("Advertising ID service timed out");
			return new AdInfo(readId(binder), readLimitAdTracking(binder));
		} finally {
			context.unbindService(connection);
		}
	}

	/**
	 * Uses fresh Parcels for each read and recycles both in finally, even when the transaction
	 * throws.
	 */
	private static String readId(IBinder binder) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			binder.transact(1, data, reply, 0);
			// readException rethrows a remote failure before the reply string is read.
			reply.readException();
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	private static boolean readLimitAdTracking(IBinder binder) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			// This transaction writes one int after the interface token, which readId does not.
			data.writeInt(1);
			binder.transact(2, data, reply, 0);
			reply.readException();
			// Any nonzero reply int counts as true.
			return reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * An immutable pair of the two values read from the service.
	 */
	public static class AdInfo {
		private final String id;
		private final boolean limitAdTracking;

		public AdInfo(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
