/*
 * Lists cities and returns the tapped city's id and type to the caller. The list comes from Utils,
 * either by matching the name in the "city" extra or by the province id in the "province" extra.
 * Before finishing, a tap also passes the place to Utils.putFavourites.
 */
package com.calterel.android.calterel.search;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.data.Utils;
import com.webtrekk.android.tracking.Webtrekk;

import java.util.List;
import java.util.Map;

/*
 * SearchCityActivity - Allows the search of cities/provinces
 *
 */

public class SearchCityActivity extends SherlockActivity {
	
    private ListView provincelist;
    List<Map<String,String>> list = null;
	ProgressDialog PDLoading = null;
	Handler handler;
	String unit;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle(getResources().getText(R.string.search_city));
        setContentView(R.layout.activity_search);	
        // The preset result code 3 is what the caller receives if the user leaves without a pick
        // or no city matches.
        setResult(3);
        if (getIntent().getStringExtra("city") != null) {
        	// Trailing whitespace is stripped from the name before the search.
        	list = Utils.getAllCities(this,getIntent().getStringExtra("city").replaceAll("\\s+$",""));
			if (list.size() == 0) { 
				// finish() only schedules the close, so the rest of onCreate still runs and builds
				// the list from the empty result.
				finish(); 
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.search_noloc), Toast.LENGTH_LONG).show();
			}
        } else {
        	String pid = getIntent().getStringExtra("province");
        	list = Utils.getCities(this,pid);
        }
        
        handler = new Handler();
        PDLoading = new ProgressDialog(this);
		// The map keys "restype", "citta" and "provincia" fill the row views; a tap reads the
		// separate "id" and "type" keys.
		String[] from = new String[] { "restype", "citta", "provincia" };
		int[] to = { R.id.Type, R.id.City, R.id.Province };
		provincelist = (ListView)findViewById(R.id.SearchPage);
		if (android.os.Build.VERSION.SDK_INT < 9) 
			provincelist.setBackgroundColor(0xFF1A80E5);
		provincelist.setFastScrollEnabled(true);
		
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),list,R.layout.city_row,from,to);

		provincelist.setAdapter(adapter);
    	Webtrekk.trackAction("app.calterel.android.cerca", "app.calterel.android.cerca");
	
    	provincelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            	// Both "id" and "type" are parsed as integers, so a non-numeric value throws
            	// NumberFormatException inside the click handler.
            	Utils.putFavourites(Integer.parseInt(list.get(position).get("id")), getApplicationContext(), false,Integer.parseInt(list.get(position).get("type")));
                int placeid = Integer.valueOf(list.get(position).get("id"));
    			int type = Integer.valueOf(list.get(position).get("type"));
                Intent i = new Intent();
                i.putExtra("placeid",placeid);
                i.putExtra("type",type);
            	setResult(RESULT_OK,i);
            	finish();
            }
    	});

   	}

}
