/*
 * Lists regions for the "querytype" extra, and each row's own "type" chooses what a tap does. A
 * row with type "2" is a final place: it is saved as a favourite by "lid", its situation is loaded
 * on a worker thread, and HomeActivity is brought forward with meteo, placeid and type. Any other
 * row opens SearchProvinceActivity with its "rid" and the querytype under request 101. A RESULT_OK
 * coming back from that chain is relayed to this screen's caller.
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
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.data.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SearchRegionsActivity extends SherlockActivity {
	
	//search list
	private ListView regionlist;
	
	//popoup between search
	ProgressDialog PDLoading = null;
	
	String unit;
	
	Handler handler;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 this.setTitle(getResources().getText(R.string.search_regions));
         this.setContentView(R.layout.activity_search);
         
         handler = new Handler();
         
         //impostazioni activity search
         PDLoading = new ProgressDialog(this);
         
         //get valore --> tipo meteo
         final int type = getIntent().getIntExtra("querytype", 0);
         // Rows carry "nome", "restype" and "type", plus "lid" for direct places or "rid" for
         // regions, depending on the branch that reads them.
         final List<Map<String, String>> list = Utils.getRegions(this,type);
         // Pairs by index: "nome" goes to R.id.Region and "restype" to R.id.Type.
         String[] from = new String[] { "nome", "restype" };
         int[] to = new int[] { R.id.Region, R.id.Type };
        
         regionlist = (ListView) findViewById(R.id.SearchPage);
         
         if (Build.VERSION.SDK_INT < 9) {
        	 regionlist.setBackgroundColor(0xff1a80e5);
         }
         
         SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.regions_row, from, to);
         regionlist.setAdapter(adapter);
         
         //search con tipo meteo settato
         regionlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The row's "type", not querytype, picks the branch. For example, a row with type "2"
			// skips the province step and loads its situation directly.
			public void onItemClick(final AdapterView<?> parent, View v, final int position, long id) {
				
				Bundle b = new Bundle();
				
				//tipo di meteo di destinazione settata
        		if(list.get(position).get("type").equals("2")){
        		
        			// inserimento del placeid nei preferiti
    				Utils.putFavourites(Integer.parseInt(list.get(position).get("lid")),getApplicationContext(),false,Integer.parseInt(list.get(position).get("type")));
    				
    				//avviso attesa chiamata servizio
                	PDLoading.setCancelable(true);
	            	PDLoading.setIndeterminate(true);
	            	PDLoading.setMessage(getResources().getText(R.string.gps_info));
	                PDLoading.show();
		        	
                	//chiamata servizio
                	new Thread() {
	                    @Override
	                    public void run() {
	                    	
	                    	// Gives the worker thread its own Looper before getSituazione runs.
	                    	Looper.prepare();
	                    	
	                  	   try {
	                    		
	                  		 final int placeid = Integer.parseInt(list.get(position).get("lid"));
		                     // This type is the row's value and shadows the querytype local of
		                     // onCreate inside run, so HomeActivity gets the row's type.
		                     final int type = Integer.parseInt(list.get(position).get("type"));
		                     
		                  		
		                     MeteoData meteodata = new MeteoData();
		                     //caricamento meteo
		                     Meteo meteo = meteodata.getSituazione(placeid, true, getApplicationContext(), type);
		                    	
		                     //ritorno alla HomeActivity con meteo settato
	                    	 Intent i = new Intent(SearchRegionsActivity.this, HomeActivity.class);
	                    	 // A new bundle that shadows the listener's b, which the province
	                    	 // branch uses.
	                    	 Bundle b = new Bundle();
	                    	 b.putSerializable("meteo", meteo);
	                    	 b.putInt("placeid", placeid);
	                    	 b.putInt("type", type);
	                    	 i.putExtras(b);
	
	                    	 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	                    	 //chiude le activity sopra la HomeActivity
	                    		
	                    	 PDLoading.dismiss();
	                    	 // Started with startActivity, not for result, so nothing from this
	                    	 // branch comes back to onActivityResult.
	                    	 startActivity(i);
	                    	 
	                    	} catch (final IOException ioe) {
	                    		// The alert is posted through handler so it is created on the UI
	                    		// thread.
	                    		handler.post(new Runnable() {
	        						public void run() {
	        							showMessageOnWebsiteError(ioe.getMessage());
	        						}
	        					});
	                    		
	                        }
	                    	// Runs after both success and IOException, so the dialog closes either
	                    	// way.
	                    	PDLoading.dismiss();
	                    	
	                    }
	             }.start();
        			
        		}else{
        			// A non-"2" row goes one level deeper to province search. That screen relays
        			// the eventual selection back here for request 101.
        			Intent i = new Intent(SearchRegionsActivity.this, SearchProvinceActivity.class);
            
        		//creare il bundle con i dati della regione selezionata da passare alla prossima activity (SearchProvinceActivity)
        		b.putString("region", list.get(position).get("rid"));
        		// Passes the original querytype extra, not the row's type, so the province screen
        		// filters and branches by the caller's choice.
        		b.putInt("querytype", type);
        		
        		i.putExtras(b);
				startActivityForResult(i, 101);
        		}
        		
 				
			}
        	
         });
         
	 }
	 
	 /** errore caricamento sito*/
	 private void showMessageOnWebsiteError(String message) {
		 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Appends the exception message in brackets after the warning text.
			builder.setMessage(getResources().getText(R.string.warning_site)+" ["+message+"]")
					.setCancelable(false)
					.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			
			// A null or empty message falls back to the plain warning, avoiding "[null]" or "[]".
			// The null test comes first so equalsIgnoreCase is never called on null.
			if(message == null || message.equalsIgnoreCase(""))
				builder.setMessage(getResources().getText(R.string.warning_site));
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	 
	 /** ON activity risultato */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			if(resultCode==RESULT_OK && requestCode==101){
				/**
				 * invio all'activity chiamante dei dati selezionati
				 */
				Intent intent = new Intent();
				// Copies placeid and type from the province chain, defaulting to 0 when an extra
				// is absent.
				intent.putExtra("placeid", data.getIntExtra("placeid", 0));
				intent.putExtra("type", data.getIntExtra("type", 0));
				
				setResult(RESULT_OK, intent);
				finish();
			}
	}
}
