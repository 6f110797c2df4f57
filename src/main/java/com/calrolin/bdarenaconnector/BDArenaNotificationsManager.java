/*
 * Shows a short arena message as a toast pinned to the top centre, built from a plain TextView, so
 * it needs no layout resource. The one-argument form passes a null icon to the full form, which
 * does all the work.
 */
package com.calrolin.bdarenaconnector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.bdarenaconnector.core.BDArenaSettings;

/**
 * Shows the arena's short badges (welcome on auth, earned achievements) as a toast at the top
 * of the screen, with an optional icon, unless the app switched the notification panel off
 * (BDArenaSettings.setShowNotificationPanel).
 */
public class BDArenaNotificationsManager {

	public void showAuthBadgeWithText(Context context, String text) {
		showAuthBadgeWithText(context, text, null);
	}

	public void showAuthBadgeWithText(Context context, String text, Drawable icon) {
		if (!BDArenaSettings.showsNotificationPanel())
			return;
		TextView view = new TextView(context);
		view.setText(text);
		view.setPadding(24, 16, 24, 16);
		view.setCompoundDrawablePadding(16);
		// A null icon leaves the left slot empty, and the padding of 16 then has no visible
		// effect.
		view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		if (BDArenaUISettings.getBoldTypeface() != null)
			view.setTypeface(BDArenaUISettings.getBoldTypeface());
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
}
