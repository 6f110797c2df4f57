/*
 * Shows a fast-scrolling list of highways from Utils.getHighways. A tap saves the row as a
 * favourite and then branches on the "type" intent extra. With 1, the situation for the place is
 * loaded on a worker thread behind a progress dialog, and TrafficActivity opens with request code
 * 101. With any other value, the placeid and type go straight back to the caller. A RESULT_OK for
 * request 101 is passed upward by onActivityResult, and unless MainActivity.plus is set, onCreate
 * ends by configuring the ad view.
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
import com.calterel.android.calterel.HomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.TrafficActivity;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.data.Utils;
import com.calterel.android.calterel.ui.MeteoAdView;
import com.webtrekk.android.tracking.Webtrekk;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SearchHighWaysActivity extends SherlockActivity {

	// search list
	private ListView hwlist;
	
	//popoup between search
	ProgressDialog PDLoading = null;
	
	String unit;
	/**
	 * Holds the "type" extra read in onCreate: 1 selects the load-then-show-traffic branch, and
	 * any other value, including the default 0, returns the selection directly.
	 */
	int traffic;
	
	/**
	 * Created on the UI thread, so runnables that the worker thread posts to it run on the UI
	 * thread, where the alert dialog is built.
	 */
	Handler handler;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 this.setTitle(getResources().getText(R.string.search_hw));
         this.setContentView(R.layout.activity_search);
         
         // Must exist before any click can start the worker thread that posts errors to it.
         handler = new Handler();
         //impostazione activity search
         PDLoading = new ProgressDialog(this);
         
         traffic = getIntent().getIntExtra("type", 0);
         
         // Final because the click listener reads the same maps by position. Each map must hold
         // "id" and "type" as integer strings, otherwise Integer.parseInt throws
         // NumberFormatException in the listener.
         final List<Map<String, String>> list = Utils.getHighways(this);
         // Keys and view ids pair by index: "restype" fills R.id.Type, "sigla" fills R.id.City and
         // "nome" fills R.id.Province.
         String[] from = new String[] { "restype", "sigla", "nome" };
         int[] to = new int[] { R.id.Type, R.id.City, R.id.Province };
         
         hwlist = (ListView) findViewById(R.id.SearchPage);
         // Below API level 9 the list gets an explicit opaque background colour.
         if (Build.VERSION.SDK_INT < 9) {
        	 hwlist.setBackgroundColor(0xff1a80e5);
         }
         hwlist.setFastScrollEnabled(true);
         
         SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.city_row, from, to); //city_row -> cambiare nome della "riga"
         hwlist.setAdapter(adapter);
         
         Webtrekk.trackAction("app.calterel.android.cerca", "app.calterel.android.cerca");
         
         //search con tipo meteo settato
         hwlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position indexes list directly, which holds because the adapter shows list
			// unfiltered and in order.
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				
				// inserimento del placeid nei preferiti
				Utils.putFavourites(Integer.parseInt(list.get(position).get("id")),getApplicationContext(),false,Integer.parseInt(list.get(position).get("type")));
				
				final int placeid = Integer.parseInt(list.get(position).get("id"));
				// dati preferiti
				final int type = Integer.parseInt(list.get(position).get("type"));
                // sigla is read only by the traffic branch, which passes it on to TrafficActivity.
                final String sigla = list.get(position).get("sigla");
                
                if(traffic==1){ //destinazione traffico settata come carica dati
                	
                	PDLoading.setCancelable(true);
	            	PDLoading.setIndeterminate(true);
	            	PDLoading.setMessage(getResources().getText(R.string.gps_info));
	                PDLoading.show();
		        	
                	new Thread() {
	                    @Override
	                    public void run() {
	                    	
	                    	// Gives this worker thread its own Looper, so code run here that needs
	                    	// one for the current thread can create it.
	                    	Looper.prepare();
	                    	
	                  	   try {
	                    		MeteoData meteodata = new MeteoData();
	                    		// Runs off the UI thread. If it throws IOException, the navigation
	                    		// below is skipped and control goes to the catch.
	                    		Meteo meteo = meteodata.getSituazione(placeid, true, getApplicationContext(), type);
	                    		
	                    		Intent i = new Intent(SearchHighWaysActivity.this, TrafficActivity.class);
	                    		Bundle b = new Bundle();
	                    	    b.putString("sigla", sigla);
	                    	    b.putInt("placeid", placeid);
	                    	    b.putSerializable("meteo", meteo);
	                    	    
	                    	    i.putExtras(b);
	                    	    // If a TrafficActivity is already in the task, the activities
	                    	    // above it are cleared instead of a second one being stacked.
	                    	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                            PDLoading.dismiss();
	                    	    // Request code 101 is the one onActivityResult matches before
	                    	    // relaying the result.
	                    	    startActivityForResult(i, 101);
	                    	   
	                    	   } catch (final IOException ioe) {
	               			// The error is posted to handler so the dialog is created on the UI
	               			// thread, not on this worker thread.
	               			handler.post(new Runnable() {
	    						public void run() {
	    							showMessageOnWebsiteError(ioe.getMessage());
	    						}
	    					});
	                           }
	                            
	                    	// Reached after both success and IOException, so the progress dialog
	                    	// also closes when loading fails.
	                    	PDLoading.dismiss();
	                        
	                    }
	             }.start();
                
                }else{
                
	        		// Uses the same "placeid" and "type" keys that the onActivityResult methods of
	        		// the other search screens read.
	        		Intent intent = new Intent();
					intent.putExtra("placeid", placeid);
					intent.putExtra("type", type);
					
					setResult(RESULT_OK, intent);
					finish();
                }
			}
        	
         });
        
         runMeteoAds();
         
	 }
	 
	 /**
	  * Builds a non-cancelable alert with R.string.warning_site and an Ok button whose listener
	  * does nothing except let the dialog close. The text is warning_site whatever message holds.
	  */
	 private void showMessageOnWebsiteError(String message) {
		 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getText(R.string.warning_site))
					.setCancelable(false)
					.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			
			// The literal comes first, so a null message gives false instead of a
			// NullPointerException.
			if("".equalsIgnoreCase(message))
				builder.setMessage(getResources().getText(R.string.warning_site));
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	 
	 
	 /**CARICAMENTO PUBBLICITA' TISCALI*/
	 private void runMeteoAds(){
	    	
    	//caricamento pubblicità solo per la versione free
    	if(!MainActivity.plus) {
    		
    		// Settings come from static fields of HomeActivity. The URL is applied only when it is
    		// non-null, while the refresh value is applied on every free run.
    		MeteoAdView adview = (MeteoAdView)findViewById(R.id.meteoadview);
    		if(adview != null && HomeActivity.tiscali_url != null){
    			adview.setTiscaliParams(HomeActivity.tiscali_url);
    		}
    		adview.setAdRefresh(HomeActivity.adRefresh);
    	
    	}
    }
	 
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Only a RESULT_OK for request 101 from TrafficActivity is relayed. Missing extras
			// arrive as 0 because of the getIntExtra defaults.
			if(resultCode==RESULT_OK && requestCode==101){
				Intent intent = new Intent();
				intent.putExtra("placeid", data.getIntExtra("placeid", 0));
				intent.putExtra("type", data.getIntExtra("type", 0));
				
				setResult(RESULT_OK, intent);
				finish();
			}
	}
}
