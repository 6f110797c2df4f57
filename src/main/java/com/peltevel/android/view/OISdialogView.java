/*
 * Asks the user to confirm a click-through and reports the choice through one listener call: true
 * for the open button, false for cancel. The texts are read from the config at each show. The
 * dialog is built on the context that OISmodel holds. With no listener set, the choice is dropped.
 */
package com.peltevel.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peltevel.android.model.OISconfig;
import com.peltevel.android.model.OISmodel;

/**
 * Click-through alert with the config's title, message and button titles. With the alert turned
 * off, show() answers "open" at once.
 */
public class OISdialogView {

	private OISconfig config;
	private OISdialogClickListener listener;

	public interface OISdialogClickListener {
		void onClick(boolean positive);
	}

	public OISdialogView(OISconfig config) {
		this.config = config;
	}

	public void setClickListener(OISdialogClickListener listener) {
		this.listener = listener;
	}

	public void show() {
		if (!config.isClickThruAlertEnabled()) {
			if (listener != null) listener.onClick(true);
			return;
		}
		new AlertDialog.Builder(OISmodel.getContext())
				.setTitle(config.getClickThruAlertTitle())
				.setMessage(config.getClickThruAlertMessage())
				.setCancelable(false)
				.setPositiveButton(config.getClickThruAlertOpenButtonTitle(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onClick(true);
					}
				})
				.setNegativeButton(config.getClickThruAlertCancelButtonTitle(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onClick(false);
					}
				})
				.show();
	}
}
