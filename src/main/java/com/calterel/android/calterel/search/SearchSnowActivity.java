/*
 * Shows a fast-scrolling list of snow places from Utils.getSnow for the nation, region and
 * province extras. Tapping a row stores it through Utils.putFavourites and returns its id and type
 * to the caller as an OK result, then closes. Each row map needs "restype" and "citta" for
 * display, plus numeric "id" and "type" strings for the click handler.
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

public class SearchSnowActivity extends SherlockActivity {

	private ListView snowlist;
	String unit;


	public void onCreate(Bundle savedInstanceState) { 		

		super.onCreate(savedInstanceState);	
		
		setTitle(getResources().getText(R.string.search_snow));
		setContentView(R.layout.activity_search);

		String nid = getIntent().getStringExtra("nation");
		String rid = getIntent().getStringExtra("region");
		String pid = getIntent().getStringExtra("province");
		
		// Declared final so the click listener can read the tapped row, which it finds by using
		// the list position as the index.
		final List<Map<String, String>> list = Utils.getSnow(SearchSnowActivity.this, nid, rid, pid);
		String[] from = { "restype", "citta" };
		int[] to = { R.id.Type, R.id.City };

		snowlist = (ListView) findViewById(R.id.SearchPage); 
		// Below API level 9 the list is given an explicit solid background colour.
		if(Build.VERSION.SDK_INT < 9) 
			snowlist.setBackgroundColor(0xff1a80e5);

		snowlist.setFastScrollEnabled(true);


		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list,
				R.layout.city_row, from, to);
		snowlist.setAdapter(adapter);
		Webtrekk.trackAction("app.calterel.android.cerca", "app.calterel.android.cerca");

			snowlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					final View view, int position, long id) {

				// Integer.parseInt throws NumberFormatException if the row's "id" or "type" is
				// missing or not numeric.
				Utils.putFavourites(Integer.parseInt((list.get(position).get("id"))), getApplicationContext(), false, Integer.parseInt((String) (list.get(position).get("type"))));			
				int placeid = Integer.parseInt((list.get(position).get("id")));
				int type = Integer.parseInt((list.get(position).get("type")));
				Intent intent = new Intent();
				intent.putExtra("placeid", placeid);
				intent.putExtra("type", type);
				// Both values go back as ints, which the caller's onActivityResult reads with
				// getIntExtra.
				setResult(RESULT_OK, intent);
				finish();
			}
		});	

	}

}
