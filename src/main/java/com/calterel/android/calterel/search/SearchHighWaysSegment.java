/*
 * Lists highways and hands the tapped one back to the calling activity: it saves it as a
 * favourite, puts its "placeid" and "type" into a RESULT_OK intent and finishes. Unlike
 * SearchHighWaysActivity, it loads no data, shows no dialog and starts no other screen.
 */
package com.calterel.android.calterel.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.data.Utils;
import com.webtrekk.android.tracking.Webtrekk;

import java.util.List;
import java.util.Map;

/**
 * Versione della activity SearchHighWaysActivity, con solo la funzione di ritornare all'activity chiamante
 * i dati del'autostrada selezionata 
 *
 */
public class SearchHighWaysSegment extends Activity {

	// search list
	private ListView hwlist;
	
	String unit;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 this.setTitle(getResources().getText(R.string.search_hw));
         this.setContentView(R.layout.activity_search);
         
         // Each map must carry "id" and "type" as integer strings, because the listener parses
         // them by position in this same list.
         final List<Map<String, String>> list = Utils.getHighways(this);
         // Pairs by index with the ids below: "nome" goes to R.id.City and "sigla" to
         // R.id.Province, the reverse of SearchHighWaysActivity.
         String[] from = new String[] { "restype", "nome", "sigla" };
         int[] to = new int[] { R.id.Type, R.id.City, R.id.Province };
         
         hwlist = (ListView) findViewById(R.id.SearchPage);
         hwlist.setFastScrollEnabled(true);
         
         SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.city_row, from, to);
         hwlist.setAdapter(adapter);
         
         Webtrekk.trackAction("app.calterel.android.cerca", "app.calterel.android.cerca");
         
         hwlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The same row is parsed twice, once for the favourite and once for the result. A bad
			// "id" or "type" throws NumberFormatException before any result is set.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// inserimento del placeid nei preferiti
				Utils.putFavourites(Integer.parseInt(list.get(position).get("id")),getApplicationContext(),false,Integer.parseInt(list.get(position).get("type")));
				
				final int placeid = Integer.parseInt(list.get(position).get("id"));
                final int type = Integer.parseInt(list.get(position).get("type"));
				
                Intent intent = new Intent();
				intent.putExtra("placeid", placeid);
				intent.putExtra("type", type);
				
				// setResult comes before finish, so the caller's onActivityResult receives
				// RESULT_OK with placeid and type.
				setResult(RESULT_OK, intent);
				finish();

			}
        	
         });  
        
	 }
}
