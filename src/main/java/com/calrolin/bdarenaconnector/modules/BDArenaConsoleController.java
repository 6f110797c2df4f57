/*
 * Keeps one lazily made controller, and initArenaConsole starts the console activity from the
 * caller's activity. It relies on the isRunning flag of BDArenaConsoleActivity to avoid starting
 * it twice.
 */
package com.calrolin.bdarenaconnector.modules;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the arena console (profile, leaderboards and achievements, as BDArenaUISettings chooses)
 * over the app's activity. One console at a time: a second call while it runs does nothing.
 */
public class BDArenaConsoleController {

	private static BDArenaConsoleController instance;

	public static BDArenaConsoleController getInstance() {
		// Created on the first call and reused for the rest of the process.
		if (instance == null)
			instance = new BDArenaConsoleController();
		return instance;
	}

	public void initArenaConsole(Activity activity) {
		if (BDArenaConsoleActivity.isRunning)
			return;
		activity.startActivity(new Intent(activity, BDArenaConsoleActivity.class));
	}
}
