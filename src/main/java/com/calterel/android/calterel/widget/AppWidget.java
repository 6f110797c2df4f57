/*
 * Home-screen widget showing current weather for the first saved favourite place. onUpdate reads
 * the temperature unit, then a worker thread resolves the widget ids, checks connectivity and
 * loads data through MeteoData into the meteo field. It fills a RemoteViews with the icon, rounded
 * temperature, place name, conditions, daily high and low, and last update time. The views are
 * then pushed to all ids with a tap intent that opens MainActivity. With no favourites it launches
 * MainActivity instead of updating. onReceive sends deletions straight to onDeleted, and onEnabled
 * and onDisabled keep sWidgetMayExist in step with whether any instance exists.
 */
package com.calterel.android.calterel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.data.Utils;

import java.io.IOException;
import java.util.Map;

public class AppWidget extends AppWidgetProvider {
    /**
     * Dati meteo
     */
    private Meteo meteo;
    /**
     * Refreshed on every update from the active network state and passed to getSituazione.
     */
    boolean connect;
    /**
     * Unita di misura
     */
    String unit;
    boolean firstTime;

    /**
     * UpdateThread
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) {
    	
    	
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	// Read on the calling thread before the worker starts. "c" selects the Celsius fields; any
    	// other value falls through to the Fahrenheit fields.
    	unit=settings.getString("temp_unit_options", "c");
        // Get all ids
    	
        Thread thread = new Thread() {
			public void run() {
				// Gives the worker thread a looper, which creating a Toast from this thread
				// requires.
				Looper.prepare();
	            
				// When the framework passes null, the ids of every instance of this provider are
				// looked up, so all of them receive the same views.
				int[] newAppWidgetIds = appWidgetIds;
	    		if(newAppWidgetIds == null){
	            	ComponentName thisWidget = new ComponentName(context,AppWidget.class);
	    			newAppWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	            }
	        	//Caricamento delle informazioni dal sito
	            
	        	if(Utils.getFavourites(context.getApplicationContext(), true).size()>0){
	        		// The first favourite's "type" and "id" must be numeric strings. Type later
	        		// decides the layout: above 0 the high and low labels are hidden, and 0 or
	        		// below fills in the daily high and low.
	        		int type = Integer.valueOf((String) ((Map) Utils.getFavourites(context.getApplicationContext(), true).get(0)).get("type")); 
	        		int placeid = Integer.valueOf((String) ((Map) Utils.getFavourites(context.getApplicationContext(), true).get(0)).get("id"));
	                Log.d("CalteRelWidget","Caricamento preferiti...");
	                
	        		ConnectivityManager connec =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        		
	        		try{
	        		//Stato della rete
	        		NetworkInfo networkInfo = connec.getActiveNetworkInfo();
	        		// getActiveNetworkInfo returns null when there is no active network. The catch
	        		// turns that, like any other exception, into connect = false.
	        		connect = networkInfo.isConnectedOrConnecting();
	        		}catch(Exception ex){
	        			connect = false;
	        		}
	        		final MeteoData meteodata = new MeteoData();
	        		try{
	        			meteo = meteodata.getSituazione(placeid,connect,context,type);
	        					}
	        					catch(IOException ex)
	        					{
	        						// I dati non possono essere recuperati.
	        						// Necessita' di far apparire un alert
	        						if (ex.getMessage()!=null)
	        						{
	        							 // showMessageOnWebsiteError ignores its message argument,
	        							 // so this branch and the null-message one show the same
	        							 // warning_site toast. After a failure, meteo keeps its
	        							 // earlier value, which is null if it was never set.
	        							 showMessageOnWebsiteError(ex.getMessage(), context);
	        						}
	        						else
	        						{
	        							 showMessageOnWebsiteError("Errore di recupero dati. Cancellare il widget e riprovare.", context);
	        						}
	        						
	        					}
	                
	                // Build the widget update for today
	                RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget);
	                
	                // Any exception while filling the views is only logged. The update is still
	                // sent with whichever fields were set before the failure.
	                try {
	                	// Legge tutti  dati meteo
	                	
	                	if(type>0){
	                		updateViews.setViewVisibility(R.id.labelHigh, View.GONE);
		                	updateViews.setViewVisibility(R.id.labelLow, View.GONE);
	                	}
	                	
	                	//Impostazione dell'icona relativa alle condizioni metereologiche
	                	updateViews.setImageViewResource(R.id.icon,
	                			Integer.parseInt((String) meteo.getSituazione().get("simbolo")));
	                	// Example: "temperatura" = "23.6°C" has "°C" stripped to 23.6, Math.round
	                	// gives 24, and appending char 0x00B0 (the degree sign) yields "24°".
	                	String temp;
	                	if(unit.equals("c"))
		                	 temp = String.valueOf(Math.round((Double.valueOf(((String) meteo.getSituazione().get("temperatura")).replaceAll("°C",""))))) + (char) 0x00B0;
	                	else
	                		 temp = String.valueOf(Math.round((Double.valueOf(((String) meteo.getSituazione().get("temperaturaF")).replaceAll("°F","")))))+ (char) 0x00B0;
	                	
	                	updateViews.setTextViewText(R.id.temp, temp);
	                	updateViews.setTextViewText(R.id.location, (CharSequence) meteo.getLocalita().get("nome"));
	                	updateViews.setTextViewText(R.id.conditions, meteo.getDescrizione());
	                	// The high and low values come from the first entry of the daily list,
	                	// using the "max"/"min" keys for Celsius and "maxF"/"minF" otherwise.
	                	if(type<1){
	                		if(unit.equals("c")){
	        		        	updateViews.setTextViewText(R.id.high, (CharSequence) ((Map<String, ?>)meteo.getDaily().get(0)).get("max"));
	        		        	updateViews.setTextViewText(R.id.low, (CharSequence) ((Map<String, ?>)meteo.getDaily().get(0)).get("min"));
	        		        }
	        		        else
	        		        {
	        		        	updateViews.setTextViewText(R.id.high, (CharSequence) ((Map<String, ?>)meteo.getDaily().get(0)).get("maxF"));
	        		        	updateViews.setTextViewText(R.id.low, (CharSequence) ((Map<String, ?>)meteo.getDaily().get(0)).get("minF"));
	        		        }
	                	}
	                	
	                	//displays the time of the last update
	                	updateViews.setTextViewText(R.id.LastUpdate, context.getResources().getText(R.string.lastupdate_hours)+" " + meteo.getLastUpdate());
	                }
	                catch(Exception ex)
	                {
	                	Log.d("CalteRelWidget","Errore durante l'aggiornamento del widget: " + ex.getMessage());
	                }
	                
	                // Create an intent and an OnClickPendingIntent to launch the app when the widget is touched
	                Intent intent = new Intent(context,MainActivity.class);
					// With request code 0 and no flags, repeated updates get back the matching
					// existing PendingIntent rather than a new one.
					PendingIntent onClickIntent = PendingIntent.getActivity(context,0,intent,0);
					updateViews.setOnClickPendingIntent(R.id.widget,onClickIntent);
					
	                // Perform the update on the widget
	                appWidgetManager.updateAppWidget(newAppWidgetIds, updateViews);
	            }
	        	//Se non è configurato nessun località
	        	else
	        	{
	        		Intent intent = new Intent(context, com.calterel.android.calterel.MainActivity.class);
	        		// Needed because this context is not an Activity, and starting an activity
	        		// from such a context requires a new task.
	        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		context.startActivity(intent);
	        	}
            }
		};
		thread.start();
    }

    /* (non-Javadoc)
     * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // A missing id falls back to INVALID_APPWIDGET_ID, and the broadcast is then dropped.
            // A valid id bypasses super.onReceive and goes straight to onDeleted as a one-element
            // array.
            final int appWidgetId = intent.getExtras()
                    .getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
            super.onReceive(context, intent);
        }
    }
    
    private void showMessageOnWebsiteError(String err_message, Context context)
    {
    	// The toast text is always R.string.warning_site, whatever err_message holds.
    	Toast.makeText(context, context.getResources().getText(R.string.warning_site), Toast.LENGTH_LONG).show();
    	
    }
    
    /** Whether a widget instance may currently exist **/
    public static boolean sWidgetMayExist = false;

    /* (non-Javadoc)
     * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The framework calls onEnabled when the first instance of this widget is added.
        sWidgetMayExist = true;
    }

    /* (non-Javadoc)
     * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // onDisabled runs when the last instance is removed, so the flag goes back to false.
        sWidgetMayExist = false;
    }
}
