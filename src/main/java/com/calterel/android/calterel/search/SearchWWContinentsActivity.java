/*
 * First step of the worldwide search: it lists the continents from Utils.getContinents. A tap
 * opens SearchWWNationsActivity with the row's "nid" as the "continent" extra. When that chain of
 * screens ends with an OK result, onActivityResult copies placeid and type into this activity's
 * own OK result and finishes, so the choice travels back to whoever started it.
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

import java.util.List;
import java.util.Map;

public class SearchWWContinentsActivity extends SherlockActivity {

	private ListView regionlist;
	/**
	 * Used only to match the reply in onActivityResult, so any value works as long as both places
	 * use this field.
	 */
	private int REQUEST_CODE_SEARCH = 101;

	public void onCreate(Bundle savedInstanceState) { 		

		super.onCreate(savedInstanceState);	
		
		setTitle(getResources().getText(R.string.search_continents));
		setContentView(R.layout.activity_search);

		final List<Map<String, String>> list = Utils.getContinents(this);

		String[] from = { "nome" };
		int[] to = { R.id.Region };

		regionlist = (ListView) findViewById(R.id.SearchPage); 
		if(Build.VERSION.SDK_INT < 9) 
			regionlist.setBackgroundColor(0xff1a80e5);

		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list,
				R.layout.regions_row, from, to);

		regionlist.setAdapter(adapter);
		

		regionlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					final View view, int position, long id) {
	
				Intent i = new Intent(SearchWWContinentsActivity.this, SearchWWNationsActivity.class );
				Bundle b = new Bundle();
				b.putString("continent", list.get(position).get("nid"));
				i.putExtras(b);
				// No "querytype" extra is added, so SearchWWNationsActivity reads its default of 0
				// and goes on to the city list.
				startActivityForResult(i,REQUEST_CODE_SEARCH);
			}
		});

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//test if the called activity returned positive result
		if( resultCode==RESULT_OK && requestCode == REQUEST_CODE_SEARCH ){

			Intent intent = new Intent(); 
			// Each value falls back to 0 if the child's result lacks that extra.
			intent.putExtra("placeid", data.getIntExtra("placeid", 0));
			intent.putExtra("type", data.getIntExtra("type", 0));
			setResult(RESULT_OK, intent);
			finish();
		}
	}


}
