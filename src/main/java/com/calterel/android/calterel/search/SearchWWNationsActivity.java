/*
 * Lists the nations that Utils.getNations returns for the "continent" and "querytype" extras, and
 * routes a tap by querytype. Querytype 0 goes to the city list. Querytypes 1 and 4 go to the
 * regions screen when the row's "_id" is "IT", and otherwise to the seas or snow list. The chosen
 * "_id" is passed on as the "nation" extra, and an OK result from the next screen is forwarded
 * unchanged to the caller.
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

public class SearchWWNationsActivity extends SherlockActivity {

	/**
	 * Kept in a field so the click listener can map a list position back to its row.
	 */
	List<Map<String, String>> list;
	private ListView regionlist;
	private int REQUEST_CODE_SEARCH = 101;

	public void onCreate(Bundle savedInstanceState) { 		

		super.onCreate(savedInstanceState);	

		setTitle(getResources().getText(R.string.search_nations));
		setContentView(R.layout.activity_search);

		String nid = getIntent().getStringExtra("continent");
		// Falls back to 0 when the caller sent no "querytype", as SearchWWContinentsActivity does.
		int type = getIntent().getIntExtra("querytype", 0);

		list = Utils.getNations(this, nid, type);
		
		String[] from = { "resflag", "nome" };
		int[] to = { R.id.Type, R.id.Region };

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

				Intent i = null;
				Bundle b = new Bundle();
				// The extra is read again at click time rather than reusing the local variable
				// from onCreate.
				int type = getIntent().getIntExtra("querytype", 0);

				switch(type){
				case 0:
					i = new Intent(SearchWWNationsActivity.this, SearchWWCityActivity.class );
					break;
				case 1:
					//per l'italia vanno alle regioni
					if(list.get(position).get("_id").equals("IT")){
						i = new Intent(SearchWWNationsActivity.this, SearchRegionsActivity.class );						
						// For Italy the querytype is handed on so the regions screen keeps the
						// same kind of search, while the seas and snow lists get only the nation.
						b.putInt("querytype", 1);
					}
					else 
						i = new Intent(SearchWWNationsActivity.this, SearchSeasActivity.class );
					break;
				case 4:
					//per l'italia vanno alle regioni
					if(list.get(position).get("_id").equals("IT")){
						i = new Intent(SearchWWNationsActivity.this, SearchRegionsActivity.class );
						b.putInt("querytype", 4);
					}
					else 
						i = new Intent(SearchWWNationsActivity.this, SearchSnowActivity.class );
					break;
				}

				// Placed after the switch so every target screen receives the nation id; for Italy
				// it sits beside querytype in the same bundle.
				b.putString("nation", list.get(position).get("_id"));
				i.putExtras(b);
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
			intent.putExtra("placeid", data.getIntExtra("placeid", 0));
			intent.putExtra("type", data.getIntExtra("type", 0));
			setResult(RESULT_OK, intent);
			finish();


		}


	
	}


}
