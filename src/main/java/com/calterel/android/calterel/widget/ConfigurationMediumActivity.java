/*
 * Configuration screen for the medium clock widget, with the same API 17 guard as the clock
 * screen. Its startWidget runs the parent's setup first, then updates calteRelClockMediumWidget
 * for the inherited mAppWidgetId before closing.
 */
package com.calterel.android.calterel.widget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;

public class ConfigurationMediumActivity extends ConfigurationActivity {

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
					// Only the OK button ends the activity; the dialog itself does not stop the
					// rest of the screen.
					ConfigurationMediumActivity.this.finish();

				}
			});

			alertDialog.show();
		}

	}

	public void startWidget() {
		super.startWidget();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		calteRelClockMediumWidget.updateAppWidget(getApplicationContext(), appWidgetManager, mAppWidgetId);

		finish();
	}
}
