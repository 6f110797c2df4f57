/*
 * Configuration screen for the clock widget. On devices below API 17 (JELLY_BEAN_MR1), each resume
 * shows a dialog whose OK button closes the activity. Otherwise startWidget runs the parent's
 * setup, then refreshes the widget named by the inherited mAppWidgetId.
 */
package com.calterel.android.calterel.widget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;

public class ConfigurationClockActivity extends ConfigurationActivity {

	@Override
	protected void onResume() {
		super.onResume();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Widget");
			alertDialog.setMessage("Non è possibile installare il widget su questa versione di android. Prova ad utilizzare calteRel Mini");

			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ConfigurationClockActivity.this.finish();

				}
			});

			alertDialog.show();
		}

	}

	public void startWidget() {
		super.startWidget();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// The update uses the application context, not the activity, because the activity finishes
		// right after.
		calteRelClockWidget.updateAppWidget(getApplicationContext(), appWidgetManager, mAppWidgetId);

		finish();
	}

}
