/*
 * Lists seaside places chosen by the "nation", "region" and "province" extras, for example as
 * SearchProvinceActivity passes them with nation "IT". A tap saves the place as a favourite,
 * returns its "placeid" and "type" with RESULT_OK and finishes. SearchProvinceActivity, when it is
 * the caller, relays that pair further up.
 */
package com.calterel.android.calterel.search;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.data.Utils;
import com.webtrekk.android.tracking.Webtrekk;

import java.util.List;
import java.util.Map;

public class SearchSeasActivity extends SherlockActivity {

	// search list
	private ListView seaslist;
	
	String unit;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 this.setTitle(getResources().getText(R.string.search_seas));
         this.setContentView(R.layout.activity_search);
         
         // ricerca seas per nazione - regione - provincia
         String nid = getIntent().getStringExtra("nation");
         String rid = getIntent().getStringExtra("region");
         String pid = getIntent().getStringExtra("province");
         
         // Each row is shown through "restype" and "citta", and it must also hold "id" and "type"
         // as integer strings for the click handler.
         final List<Map<String, String>> list = Utils.getSeas(this,nid,rid,pid);
         String[] from = new String[] { "restype", "citta" };
         int[] to = new int[] { R.id.Type, R.id.City };
        
         seaslist = (ListView) findViewById(R.id.SearchPage);
         if (Build.VERSION.SDK_INT < 9) {
        	 seaslist.setBackgroundColor(0xff1a80e5);
         }
         
         // Fast scroll shows a draggable thumb, which helps on a long list of places.
         seaslist.setFastScrollEnabled(true);
        
         SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.city_row, from, to);
         seaslist.setAdapter(adapter);
         
         Webtrekk.trackAction("app.calterel.android.cerca", "app.calterel.android.cerca");
         
         seaslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The place is saved as a favourite before the result is built. A bad "id" or "type"
			// throws NumberFormatException there, so no result is set.
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				
				//impostazioni preferiti
				Utils.putFavourites(Integer.parseInt(list.get(position).get("id")),getApplicationContext(),false,Integer.parseInt(list.get(position).get("type")));
				
    			final int placeid = Integer.parseInt(list.get(position).get("id"));
                final int type = Integer.parseInt(list.get(position).get("type"));
                    		
                Intent intent = new Intent();
				intent.putExtra("placeid", placeid);
				intent.putExtra("type", type);
				
				// Sets RESULT_OK before finish so the caller's onActivityResult matches and
				// forwards the selection.
				setResult(RESULT_OK, intent);
				finish();
                    	
			}
        	
         });
         
	 }
}
