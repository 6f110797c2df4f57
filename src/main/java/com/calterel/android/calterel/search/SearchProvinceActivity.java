/*
 * Lists the provinces of the region in the "region" extra, filtered by "querytype". A tap opens
 * the next search step for that querytype: 0 opens city search, 1 opens seas search and 4 opens
 * snow search. The last two also receive nation "IT" and the region, and every step receives the
 * province's "pid". When that step returns RESULT_OK for request 101, its placeid and type are
 * relayed to this screen's caller and this screen finishes.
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

public class SearchProvinceActivity extends SherlockActivity {

	private ListView provincelist;
	/**
	 * Kept in a field so the click listener can pass the region on to the seas and snow searches.
	 */
	String rid;
	/**
	 * Assigned by the switch in the click listener and used right after it to carry the bundle.
	 */
	Intent i;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 this.setTitle(getResources().getText(R.string.search_province));
         this.setContentView(R.layout.activity_search);
         
         //get valore 
         rid = getIntent().getStringExtra("region");
         // Chooses both which provinces Utils.getProvince returns and which activity a tap opens.
         final int type = getIntent().getIntExtra("querytype", 0);
         
         final List<Map<String, String>> list = Utils.getProvince(this,rid,type);
         // Here "type" feeds R.id.Type and "nome" feeds R.id.Region. Each row must also carry
         // "pid" for the click handler.
         String[] from = new String[] { "type","nome" };
         int[] to = new int[] { R.id.Type, R.id.Region };
         
         provincelist = (ListView) findViewById(R.id.SearchPage);
         if (Build.VERSION.SDK_INT < 9) {
        	 provincelist.setBackgroundColor(0xff1a80e5);
         }
         
         SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.regions_row, from, to);
         provincelist.setAdapter(adapter);
        
         Webtrekk.trackAction("app.calterel.android.cerca", "app.calterel.android.cerca");
         provincelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				Bundle b = new Bundle();
				
				//impostazione activity secondo il tipo di meteo di destinazione settato
        		switch(type){
	        		// City search receives only the province, which is added after the switch.
	        		case 0:		i = new Intent(SearchProvinceActivity.this, SearchCityActivity.class);
	        					break;
	        		case 1:		i = new Intent(SearchProvinceActivity.this, SearchSeasActivity.class);
	        					b.putString("nation", "IT");
	        					b.putString("region", rid);
	        					break;
	        		case 4:		i = new Intent(SearchProvinceActivity.this, SearchSnowActivity.class);
	        					b.putString("nation", "IT");
	        					b.putString("region", rid);
	        					break;
	        		default:
	        					break;
        		}
            	
        		//impostazione della provincia selezionata x search città
    			b.putString("province", list.get(position).get("pid"));
    			i.putExtras(b);
				// 101 is the request code onActivityResult matches.
				startActivityForResult(i, 101);
			}
        	
         });
        
	 }
	 
	 /** passaggio all'activity chiamante dei dati selezionati*/
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Missing extras are relayed as 0 because of the getIntExtra defaults, so the caller
			// sees the same keys whichever child answered.
			if(resultCode==RESULT_OK && requestCode==101){
				Intent intent = new Intent();
				intent.putExtra("placeid", data.getIntExtra("placeid", 0));
				intent.putExtra("type", data.getIntExtra("type", 0));
				
				setResult(RESULT_OK, intent);
				finish();
			}
}
}
