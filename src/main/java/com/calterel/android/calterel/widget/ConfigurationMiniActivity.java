/*
 * Configuration screen for the mini widget, with no Android version check. startWidget runs the
 * parent's setup, updates the widget for mAppWidgetId, then finishes.
 */
package com.calterel.android.calterel.widget;

import android.appwidget.AppWidgetManager;

public class ConfigurationMiniActivity extends ConfigurationActivity {

	public void startWidget(){	
		super.startWidget();
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		calteRelMiniWidget.updateAppWidget(getApplicationContext(), appWidgetManager, mAppWidgetId);
		
		finish();
	}
}
