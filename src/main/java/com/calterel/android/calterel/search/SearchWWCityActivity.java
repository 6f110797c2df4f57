/*
 * Lists the cities that Utils.getWWCity returns for the "nation" extra, showing "citta" and
 * "nazione" on each row. Tapping a row passes its id to Utils.putFavourites with type 0. It then
 * finishes with an OK result holding that id as placeid and a type fixed at 0.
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

public class SearchWWCityActivity extends SherlockActivity {

	private ListView provincelist;
	String unit;


	public void onCreate(Bundle savedInstanceState) { 		

		super.onCreate(savedInstanceState);	
		
		setTitle(getResources().getText(R.string.search_city));
		setContentView(R.layout.activity_search);

		String nid = getIntent().getStringExtra("nation");

		// Each map must hold a numeric "id" string, because the click handler parses it and a
		// missing or non-numeric value makes Integer.parseInt throw.
		final List<Map<String, String>> list = Utils.getWWCity(SearchWWCityActivity.this, nid);
		String[] from = { "citta", "nazione" };
		int[] to = { R.id.City, R.id.Province };

		provincelist = (ListView) findViewById(R.id.SearchPage); 
		if(Build.VERSION.SDK_INT < 9) 
			provincelist.setBackgroundColor(0xff1a80e5);

		provincelist.setFastScrollEnabled(true);

		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list,
				R.layout.city_row, from, to);

		provincelist.setAdapter(adapter);
		Webtrekk.trackAction("app.calterel.android.cerca", "app.calterel.android.cerca");

		provincelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					final View view, int position, long id) {

				Utils.putFavourites(Integer.parseInt((list.get(position).get("id"))), getApplicationContext(), false, 0);			
				int placeid = Integer.parseInt((list.get(position).get("id")));
				Intent intent = new Intent();
				intent.putExtra("placeid", placeid);
				// Type 0 matches the querytype 0 branch in SearchWWNationsActivity, which is the
				// branch that opens this screen.
				intent.putExtra("type", 0);
				setResult(RESULT_OK, intent);
				finish();
			}
		});	

	}

}
