/*
 * Lets the user pick a place in one of two ways: typing a name, which runs a prefix query over
 * several tables of the app's local SQLite database, or choosing one of five category rows, which
 * opens a further search screen. A place picked directly from the query is passed to
 * Utils.putFavourites. On either path, the chosen place id and type go back to the caller through
 * setResult with RESULT_OK, and the activity finishes. The same list view switches between the
 * category adapter, used when the filter box is empty, and a cursor adapter fed by a background
 * query, and its click listener is replaced to match. A voice button fills the filter box with the
 * first speech match, which then triggers the query.
 */
package com.calterel.android.calterel.search;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.calterel.HomeActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.data.Utils;

import java.util.ArrayList;

/*
 * SearchActivity - Search starting point
 *
 */
public class SearchActivity extends SherlockActivity {
	/**
	 * The database is opened by an absolute path under the app's data directory; the constructor
	 * opens it before onCreate runs.
	 */
	private static String DB_PATH = Environment.getDataDirectory() + "/data/com.calterel.android.calterel/databases/";
	private static String DB_NAME = "calterel.db";

	private ListView search;
	String[] sections;
	private SQLiteDatabase db;
	private SimpleCursorAdapter cityAdapter;
	private EditText filterLocation;
	private String q;
	private int REQUEST_CODE_SEARCH = 101;
	private int VOICE_RECOGNITION_REQUEST_CODE = 102;

	/**
	 * Because the database is opened here, it is available for the activity's whole life;
	 * openOrCreateDatabase creates an empty file if none exists.
	 */
	public SearchActivity() {
		db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
	}

	/**
	 * These are row positions in the category list, so they must follow the order of
	 * R.array.searchactivity and of type_sect.
	 */
	private static final int ITALY = 0;
	private static final int WORLD = 1;
	private static final int SEAS = 2;
	private static final int SNOW = 3;
	private static final int HIGHWAYS = 4;
	
	/**
	 * Icons are indexed by category row position, so this array needs at least as many entries as
	 * the section string array has rows.
	 */
	int[] type_sect = { R.drawable.italia, R.drawable.world, R.drawable.mare, R.drawable.snow, R.drawable.autostrada };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_autoc);
		sections = getResources().getStringArray(R.array.searchactivity);
		filterLocation = (EditText) findViewById(R.id.SearchFilter);
		// afterTextChanged fires on every edit, so each keystroke starts a new background query.
		filterLocation.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (filterLocation.getText().length() > 0) {
					search.setAdapter(cityAdapter);
					fillList(filterLocation.getText().toString());
					search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The cursor is whichever result the most recent finished query handed
							// to the adapter. Column 0 holds the id and column 3 the type code '0'
							// to '5' from DataLoaderTask's query.
							Cursor c = cityAdapter.getCursor();
							if ((c != null) && (c.moveToPosition(position))) {
								int placeid = Integer.valueOf(c.getString(0));
								int type = Integer.valueOf(c.getString(3));
								Utils.putFavourites(placeid, getApplicationContext(), false, type);
								Intent i = new Intent();
								i.putExtra("placeid", placeid);
								i.putExtra("type", type);
								setResult(RESULT_OK, i);
								finish();
							}
						}
					});
				} else {
					// Clearing the box brings back the category list and its own click listener,
					// with a new adapter built each time.
					search.setAdapter(new MyCustomAdapter(SearchActivity.this, R.layout.sections_row, sections));
					setupSearchListener();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		ImageButton bSearchVR = (ImageButton) findViewById(R.id.SearchVR);
		// The voice button is hidden on devices that HomeActivity.isKindleFire reports, but its
		// listener is still attached.
		if (HomeActivity.isKindleFire())
			bSearchVR.setVisibility(View.GONE);

		bSearchVR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Pronuncia la localit\u00e0");
			
				try {
					// When no speech recognizer is installed, this throws
					// ActivityNotFoundException and the user sees a toast instead.
					startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
				} catch (ActivityNotFoundException a) {
					Toast toast = Toast.makeText(SearchActivity.this, "Siamo spiacenti. Non hai le funzionalit" + (char) 224 + " di riconoscimento vocale installate.", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		// The ListView created here is replaced at once by the one from the layout.
		search = new ListView(this);
		search = (ListView) findViewById(R.id.SearchPage);
		// Devices below API level 9 get an explicit background color for the list.
		if (android.os.Build.VERSION.SDK_INT < 9) {
			search.setBackgroundColor(0xFF1A80E5);
		}
		
		search.setAdapter(new MyCustomAdapter(this, R.layout.sections_row, sections));	
		setupSearchListener();
		String[] from = new String[] { "type", "citta", "provincia" };
		int[] to = { R.id.Type, R.id.City, R.id.Province };
		// The adapter starts with no cursor, so it shows nothing until the first query finishes;
		// the "type" column is bound to the R.id.Type image through the view binder below.
		cityAdapter = new SimpleCursorAdapter(this, R.layout.city_row, null, from, to);
		// For the Type image, picks an icon from the type code in column 3 and returns true. Other
		// views return false, so SimpleCursorAdapter binds their text as usual. An unknown code
		// leaves the image unchanged but still returns true, and any exception falls through to
		// false.
		cityAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				try {
					if (view.getId() == R.id.Type) {
						ImageView t = (ImageView) view;
						if (cursor.getString(3).equals("0"))
							t.setImageResource(R.drawable.citta);
						else if (cursor.getString(3).equals("1"))
							t.setImageResource(R.drawable.ombrellone);
						else if (cursor.getString(3).equals("2"))
							t.setImageResource(R.drawable.mare);
						else if (cursor.getString(3).equals("3"))
							t.setImageResource(R.drawable.surfer);
						else if (cursor.getString(3).equals("4"))
							t.setImageResource(R.drawable.snow);
						else if (cursor.getString(3).equals("5"))
							t.setImageResource(R.drawable.autostrada);
						return true;
					}
				} catch (Exception e) {}
				return false;
			}
		});
	}

	/**
	 * Inflates a fresh row for every position instead of reusing convertView, and takes the label
	 * and icon for each position from its own copy of the section strings and from type_sect.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {
		String[] sections = getResources().getStringArray(R.array.searchactivity);

		public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.sections_row, parent, false);
			TextView label = (TextView) row.findViewById(R.id.Sections);
			label.setText(sections[position]);
			ImageView icon = (ImageView) row.findViewById(R.id.Type);
			icon.setImageResource(type_sect[position]);
			return row;
		}
	}

	/**
	 * Builds and runs the search query on a background thread and hands the cursor to cityAdapter
	 * on the UI thread.
	 */
	private class DataLoaderTask extends AsyncTask<String, Void, Cursor> {
		@Override
		protected Cursor doInBackground(String... params) {
			// Each single quote is doubled so the name stays inside the SQL string literal; for
			// example, Sant'Angelo becomes Sant''Angelo.
			params[0] = params[0].replaceAll("\\'", "\\'\\'");
			// A UNION of six selects. Each returns an id aliased _id, as CursorAdapter requires, a
			// name, a province (blank outside towns), a literal type code and an extra column that
			// only roads fill with "sigla". Types: 0 towns not marked SEA, 1 towns with mare=1, 2
			// mari, 3 surf_spot, 4 neve, 5 strade. All matches are prefix LIKE matches, sorted by
			// name.
			q = "SELECT z._id _id, z.nome citta, p.nome provincia, '0' type, \"\" FROM localita z LEFT JOIN province p ON z.pid=p.pid where z.nome like '" + params[0] + "%' AND (z.rid is null OR z.rid <> 'SEA') UNION " +
					   "SELECT z._id id, z.nome citta, p.nome provincia, '1' type, \"\" FROM localita z LEFT JOIN province p ON z.pid=p.pid where z.nome like '" + params[0] + "%' AND mare=1 UNION " +
					   "SELECT _id, nome, \"\", '2', \"\" from mari where nome like '" + params[0] + "%' UNION " +
					   "SELECT _id,nome, \"\", '3', \"\" from surf_spot where nome like '" + params[0] + "%' UNION " +
					   "SELECT lid, nome, \"\", '4', \"\" from neve where nome like '" + params[0] + "%' UNION " +
					   "SELECT _id, nome, \"\", '5', sigla from strade where nome like '" + params[0] + "%' " +
					   "order by citta";
			return db.rawQuery(q, null);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// changeCursor also closes the adapter's previous cursor.
			cityAdapter.changeCursor(result);
		}
	} 
	
	private void fillList(String ricerca) {
		DataLoaderTask mDataTask = new DataLoaderTask();
		String[] parametro = { ricerca };
		mDataTask.execute(parametro);
	}

	/**
	 * Maps each category row position to its sub-search screen. The seas, snow and highways
	 * screens receive a "querytype" extra of 1, 4 or 5. Every screen is started with
	 * REQUEST_CODE_SEARCH, so its pick is forwarded by onActivityResult.
	 */
	private void setupSearchListener() {
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				switch (position) {
					case ITALY:
						Intent italy = new Intent(SearchActivity.this, SearchRegionsActivity.class);
						startActivityForResult(italy, REQUEST_CODE_SEARCH);
	
						break;
					case WORLD:
						Intent world = new Intent(SearchActivity.this, SearchWWContinentsActivity.class);
						startActivityForResult(world, REQUEST_CODE_SEARCH);
						break;
					case SEAS:
						Intent seas = new Intent(SearchActivity.this, SearchWWNationsActivity.class);
						Bundle b_seas = new Bundle();
						b_seas.putInt("querytype", 1);
						seas.putExtras(b_seas);
						startActivityForResult(seas, REQUEST_CODE_SEARCH);
						break;
					case SNOW:
						Intent snow = new Intent(SearchActivity.this, SearchWWNationsActivity.class);
						Bundle b_snow = new Bundle();
						b_snow.putInt("querytype", 4);
						snow.putExtras(b_snow);
						startActivityForResult(snow, REQUEST_CODE_SEARCH);
	
						break;
					case HIGHWAYS:
						Intent hw = new Intent(SearchActivity.this, SearchHighWaysActivity.class);
						Bundle b_hw = new Bundle();
						b_hw.putInt("querytype", 5);
						hw.putExtras(b_hw);
						startActivityForResult(hw, REQUEST_CODE_SEARCH);
	
						break;
				}
			}
		});
	}

	/**
	 * A sub-search result is passed on to this activity's caller, with missing extras defaulting
	 * to 0. A voice result sets the filter text, which runs the query through the text watcher.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_SEARCH)) {
			Intent i = new Intent();
			i.putExtra("placeid", data.getIntExtra("placeid", 0));
			i.putExtra("type", data.getIntExtra("type", 0));
			setResult(RESULT_OK, i);
			finish();
		}
		if ((requestCode == VOICE_RECOGNITION_REQUEST_CODE) && (resultCode == RESULT_OK)) {
			ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (textMatchList.size() > 0)
				filterLocation.setText(textMatchList.get(0));
		}
	}
}
