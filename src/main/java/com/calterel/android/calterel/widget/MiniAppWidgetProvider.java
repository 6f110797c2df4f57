/*
 * Weather widget provider that routes both the data update and the no-location update through the
 * base class's createFluidWidget, passing null as the Meteo when there is no location.
 */
package com.calterel.android.calterel.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.calterel.android.calterel.model.Meteo;

/**
 * The resizable weather widget placed at the mini size: the layout follows the widget's size.
 */
public class MiniAppWidgetProvider extends BaseResizableNewWidgetProvider {

    /**
     * Passes the Meteo on unchanged to the shared builder, the same call the no-location path
     * makes.
     */
    @Override
    void updateWidgetWithMeteoData(Context context, AppWidgetManager appWidgetManager, int appWidgetID, Meteo meteo) {
        createFluidWidget(context, appWidgetManager, appWidgetID, meteo);
    }

    @Override
    void updateWidgetWithNoLocation(Context context, AppWidgetManager appWidgetManager, int appWidgetID) {
        // Without data every size shows the no-location message.
        createFluidWidget(context, appWidgetManager, appWidgetID, null);
    }
}
