/*
 * Lists highways. A tap saves the row as a favourite and then, on a worker thread behind a
 * progress dialog, calls MeteoData.getSituazione for that place. It then restarts this same
 * activity with FLAG_ACTIVITY_CLEAR_TOP and a "segment" extra of 0, and the value getSituazione
 * returns is not kept. An IOException instead shows an alert through handler, which contains the
 * exception message when there is one. This screen sets no result for its caller.
 */
package com.calterel.android.calterel.search;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.data.Utils;
import com.webtrekk.android.tracking.Webtrekk;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SearchHighWaysStop extends SherlockActivity {

	// search list
	private ListView hwlist;
	
	//popoup between search
	ProgressDialog PDLoading = null;
	
	String unit;
	
	/**
	 * Created in onCreate on the UI thread, so the error runnable posted from the worker thread
	 * runs there.
	 */
	Handler handler;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 this.setTitle(getResources().getText(R.string.search_hw));
         this.setContentView(R.layout.activity_search);
         
         handler = new Handler();
         //impostazione activity search
         PDLoading = new ProgressDialog(this);
         
         final List<Map<String, String>> list = Utils.getHighways(this);
         // Pairs by index: "restype" goes to R.id.Type, "nome" to R.id.City and "sigla" to
         // R.id.Province.
         String[] from = new String[] { "restype", "nome", "sigla" };
         int[] to = new int[] { R.id.Type, R.id.City, R.id.Province };
         
         hwlist = (ListView) findViewById(R.id.SearchPage);
         
         if (Build.VERSION.SDK_INT < 9) {
        	 hwlist.setBackgroundColor(0xff1a80e5);
         }
         hwlist.setFastScrollEnabled(true);
         
         SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.city_row, from, to); //city_row -> cambiare nome della "riga"
         hwlist.setAdapter(adapter);
         
         Webtrekk.trackAction("app.calterel.android.cerca", "app.calterel.android.cerca");
         
         //search con tipo meteo settato
         hwlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position is final because the worker thread started below reads list.get(position)
			// after this method has returned.
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				
				// inserimento del placeid nei preferiti
				Utils.putFavourites(Integer.parseInt(list.get(position).get("id")),getApplicationContext(),false,Integer.parseInt(list.get(position).get("type")));
				
				//avviso attesa chiamata servizio
            	PDLoading.setCancelable(true);
            	// Cancelable, so the user can close the dialog while the worker thread keeps
            	// running.
            	PDLoading.setIndeterminate(true);
            	PDLoading.setMessage(getResources().getText(R.string.gps_info));
                PDLoading.show();
	        	
                //thread x chiamata servizio
            	new Thread() {
                    @Override
                    public void run() {
                    	
                    	// Gives the worker thread its own Looper before getSituazione runs on it.
                    	Looper.prepare();
                    	
                  	   try {
                		   
                  			// dati preferiti
                  		   final int placeid = Integer.parseInt(list.get(position).get("id"));
                  		   final int type = Integer.parseInt(list.get(position).get("type"));
                    		
                            MeteoData meteodata = new MeteoData();
                            //CARICAMENTO METEO
                    		meteodata.getSituazione(placeid, true, getApplicationContext(), type); 
                    		
                    		//ritorno alla stessa activity
                    		Intent i = new Intent(SearchHighWaysStop.this, SearchHighWaysStop.class);
                    		Bundle b = new Bundle();
                    	    // onCreate of this class does not read "segment".
                    	    b.putInt("segment", 0);
                    	    i.putExtras(b);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PDLoading.dismiss();
                    	    startActivity(i); 
                            
                    	   } catch (final IOException ioe) {
                    		   // Posts the alert to the UI thread, because the dialog is not built
                    		   // on the worker thread.
                    		   handler.post(new Runnable() {
                    			   public void run() {
                    				   showMessageOnWebsiteError(ioe.getMessage());
                    			   }
                    		   });
                           }
                            
                    	// Runs on both the success path and the IOException path.
                    	PDLoading.dismiss();
                        
                    }
             }.start();
                
            }
        	
         });
        
	 }
	 
	 
	 /**allert dialog errore durante chiamata*/
	 private void showMessageOnWebsiteError(String message) {
		 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Appends the exception message in brackets. For example, a message "timeout" gives
			// the warning text followed by " [timeout]".
			builder.setMessage(getResources().getText(R.string.warning_site)+" ["+message+"]")
					.setCancelable(false)
					.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			
			// A null or empty message would show "[null]" or "[]", so the plain warning replaces
			// it. The null test comes first so equalsIgnoreCase is never called on null.
			if(message == null || message.equalsIgnoreCase(""))
				builder.setMessage(getResources().getText(R.string.warning_site));
			
			AlertDialog alert = builder.create();
			alert.show();
	 }
}
