/*
 * Lets the user find a location by typing or by voice, then either hands the choice back to the
 * hosting screen or opens that location's forecast. With fewer than two characters typed, the list
 * shows the saved history, which is read from shared preferences as JSON. From two characters on,
 * each text change starts a DataLoaderTask, which runs one combined SQL query on a worker thread
 * and puts the resulting cursor into cityAdapter. Both click listeners route a chosen row by its
 * type to HomeFragment, SeaSnowFragment or HighwayForecastFragment through FragmentsManager,
 * unless a caller-specific path applies first. The read-only database opened in onCreate is shared
 * with the background queries and stays open until onDestroy.
 */
package com.calterel.android.calterel.fragment.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.WebcamReportActivity;
import com.calterel.android.calterel.adapter.ChronologyAdapter;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.fragment.HighwayForecastFragment;
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.fragment.SeaSnowFragment;
import com.calterel.android.calterel.manager.AdvCustomBackgroundManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.LocationChronology;
import com.calterel.android.calterel.services.ServicesAvailability;
import com.calterel.android.calterel.widget.SearchActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.List;

public class SearchViewWidgetFragment extends Fragment {

    /**
     * Opened in onCreate and closed in onDestroy; each DataLoaderTask receives this same handle,
     * so it must not be closed while a search can still run.
     */
    private SQLiteDatabase db = null;

    private EditText searchField;

    /**
     * Created in onCreateView with no cursor; it only gets rows once the first DataLoaderTask
     * finishes and calls changeCursor.
     */
    private SimpleCursorAdapter cityAdapter;

    private ImageView searchWidgetBack;

    private ImageView searchWidgetVoice;

    private ListView listView;

    /**
     * Read from the "add_to_fav" argument; when set, a picked search result is stored as a
     * favourite before its forecast opens.
     */
    private boolean addToFav = false;

    /**
     * Set from the "from_widget_config" argument; the chosen location then goes to
     * SearchActivity.setSelectedLocation and no forecast is opened.
     */
    private boolean fromWidgetConfig = false;

    /**
     * Set from the "from_webcam_report" argument; the back button and both click listeners then
     * talk to WebcamReportActivity instead.
     */
    private boolean fromWebcamReport = false;

    /**
     * Request code passed to startActivityForResult for the speech recognizer and matched again in
     * onActivityResult.
     */
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1002;

    /**
     * History entries decoded by getCronology; CronologyItemClickListener indexes into this list
     * by row position, so it must match the list the ChronologyAdapter was built from.
     */
    private ArrayList<LocationChronology> locations = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* database access */
        db = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_search_view, container, false);

        // Consuming every touch stops taps on empty parts of this view from reaching whatever is
        // drawn underneath it.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //mask click
                return true;
            }
        });

        // Arguments are optional; with none, all three flags stay false and picks lead to normal
        // forecast navigation.
        Bundle args = getArguments();
        if (args != null) {
            fromWidgetConfig = args.getBoolean("from_widget_config", false);
            fromWebcamReport = args.getBoolean("from_webcam_report", false);
            addToFav = args.getBoolean("add_to_fav", false);
        }

        listView = v.findViewById(R.id.results_list);

        searchWidgetBack = v.findViewById(R.id.search_widget_back);
        searchWidgetBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment can sit in WebcamReportActivity, MainActivity or SearchActivity. A
                // failed cast to MainActivity falls back to SearchActivity.
                if (fromWebcamReport) {
                    ((WebcamReportActivity) getActivity()).toggleSearchViewWidget();
                    return;
                }
                try{
                    ((MainActivity) getActivity()).toggleSearchViewWidget();
                }catch (Exception e) {
                    ((SearchActivity) getActivity()).toggleSearchViewWidget();
                }
            }
        });

        searchWidgetVoice = v.findViewById(R.id.search_widget_voice);
        // The voice button is hidden when ServicesAvailability reports true; otherwise it launches
        // the platform speech recognizer.
        if (ServicesAvailability.isHuaweiServicesAvailable(getContext())) {
            searchWidgetVoice.setVisibility(View.GONE);
        } else {
            searchWidgetVoice.setOnClickListener(view -> {
                //vocal search
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.vocal_search_title));
                try {
                    startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
                }
                catch (ActivityNotFoundException a) {
                    Toast.makeText(getActivity(), R.string.vocal_search_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        searchField = v.findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            // Runs after every edit, including text set from voice results. For example, "R" shows
            // the history list, while "Ro" puts cityAdapter and SearchItemClickListener back on
            // the list and starts a query. Deleting back to one character switches to the history
            // again, because adapter and click listener are swapped together.
            public void afterTextChanged(Editable s) {
                if (searchField.getText().length() >= 2) {
                    listView.setAdapter(cityAdapter);
                    listView.setOnItemClickListener(new SearchItemClickListener());
                    fillList(searchField.getText().toString());
                } else {
                    setCronologyList();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Results already refresh on each keystroke, so the search key only closes the
                // keyboard; returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // The from-columns are names in the query's result; "citta" is bound to the title by
        // default, while the icon and subtitle are set by the binder below.
        String[] columns = {"type", "citta", "provincia"};
        int[] to = {R.id.menu_item_icon, R.id.menu_item_title, R.id.menu_item_subtitle};
        cityAdapter = new SimpleCursorAdapter(getActivity(),  R.layout.menu_search_widget_filter_row, null, columns, to);
        cityAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                try {
                    // Column 4 is the TYPE field of the query, holding '0' to '5' as a string.
                    if (cursor.getString(4).equals("4")){
                        Log.d("SearchViewWidget", "type 4 " + cursor.getString(cursor.getColumnIndex("citta")));
                    }

                    // The icon is picked from the row type: 0 city, 1 beach, 2 sea, 3 surf spot, 4
                    // snow, 5 highway. Other values leave the icon as it was but still report the
                    // view as bound.
                    if (view.getId() == R.id.menu_item_icon) {
                        ImageView icon = (ImageView) view;
                        if (cursor.getString(4).equals("0"))
                            icon.setImageResource(R.drawable.citta_dark);
                        else if (cursor.getString(4).equals("1"))
                            icon.setImageResource(R.drawable.ombrellone_dark);
                        else if (cursor.getString(4).equals("2"))
                            icon.setImageResource(R.drawable.mare_dark);
                        else if (cursor.getString(4).equals("3"))
                            icon.setImageResource(R.drawable.surfer_dark);
                        else if (cursor.getString(4).equals("4"))
                            icon.setImageResource(R.drawable.snow_dark);
                        else if (cursor.getString(4).equals("5"))
                            icon.setImageResource(R.drawable.autostrada_dark);

                        return true;
                    } else if (view.getId() == R.id.menu_item_subtitle) {
                        TextView subtitle = (TextView) view;
                        // Columns 2 and 3 are provincia and nazione. For example, provincia "X"
                        // with nazione "Y" gives "Y - X"; an empty provincia gives just "Y"; both
                        // empty clears the subtitle.
                        String pname = cursor.getString(2);
						String nazione = cursor.getString(3);
                        if (!(pname == null) && !pname.isEmpty())
                            subtitle.setText(nazione + " - " + pname);
						else if (!(nazione == null) && !nazione.isEmpty())
                            subtitle.setText(nazione);
                        else
                            subtitle.setText("");

                        return true;
                    }
                } catch (Exception ignored) {
                }

                // Returning false, also after any exception, lets SimpleCursorAdapter bind the
                // view itself; this is how the title gets its text.
                return false;
            }
        });

        // The history is shown first, since the field starts empty.
        setCronologyList();

        return v;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        // The first recognized phrase is put into the search field. This fires the TextWatcher, so
        // a phrase of two or more characters starts a search with no extra call.
        if (resultCode == Activity.RESULT_OK && requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches.size() > 0) {
                searchField.setFocusable(true);
                searchField.requestFocusFromTouch();
                searchField.setText(matches.get(0));
            }
        }
    }

    private void fillList (String query) {
        AsyncTask<String, Void, Cursor> task = new DataLoaderTask(getActivity(), db, cityAdapter);
        // The query is trimmed, so "Ro " searches for "Ro". THREAD_POOL_EXECUTOR lets searches run
        // in parallel rather than one after another on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query.trim());
    }

    /**
     * Declared static, so it holds no reference to the fragment; it only keeps what its
     * constructor receives.
     */
    private static class DataLoaderTask extends AsyncTask<String, Void, Cursor> {
        private Context context;
        private SQLiteDatabase db = null;
        private SimpleCursorAdapter cityAdapter;

        public DataLoaderTask(Context context, SQLiteDatabase db, SimpleCursorAdapter cityAdapter) {
            this.context = context;
            this.db = db;
            this.cityAdapter = cityAdapter;
        }

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor cursor = null;
            try {
                // Doubles each single quote so the term can sit inside the SQL string literals
                // below; for example a'b becomes a''b.
                params[0] = params[0].replaceAll("\\'", "\\'\\'");


                // Each branch tags its rows with a country_type rank, and the final ORDER BY sorts
                // by that rank first. Rank 0 is an exact name match in any country. Rank 1 is a
                // prefix match in the country whose id is in languageid_sql. Rank 2 is a substring
                // match there, or a beach (mare=1). Rank 3 is a prefix match anywhere, or a sea.
                // Then come surf spots, snow and roads. Within a rank, larger popolazione comes
                // first, then the name. DISTINCT over the seven output columns merges a city found
                // by several branches into one row. The outer filter removes every type '4' row,
                // and LIMIT caps the result at 1000 rows.
                final String selectQuery = "SELECT DISTINCT _id, citta, provincia, nazione, TYPE, SIGLA, popolazione FROM (" +
                        "SELECT z._id as _id, z." + DBUtils.getLocationNameField(context) + " as citta, p.nome as provincia, n." + DBUtils.getLocationNameField(context) + " as nazione, '0' as type, \"\" as sigla, z.popolazione as popolazione, 1 as country_type FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE z." + DBUtils.getLocationNameField(context) + " LIKE '" + params[0] + "%' AND (z.rid IS null OR z.rid <> 'SEA') AND z.nid = '" + context.getString(R.string.languageid_sql) + "' AND z.nid = n._id " +
                        "UNION " +
                        "SELECT z._id, z." + DBUtils.getLocationNameField(context) + ", p.nome, n." + DBUtils.getLocationNameField(context) + ", '0', \"\", z.popolazione, 2 as country_type FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE z." + DBUtils.getLocationNameField(context) + " LIKE '%" + params[0] + "%' AND (z.rid IS null OR z.rid <> 'SEA') AND z.nid = '" + context.getString(R.string.languageid_sql) + "' AND z.nid = n._id " +
                        "UNION " +
                        "SELECT  z._id, z." + DBUtils.getLocationNameField(context) + ", p.nome, n." + DBUtils.getLocationNameField(context) + ", '0', \"\", z.popolazione, 0 as country_type FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE z." + DBUtils.getLocationNameField(context) + " LIKE '" + params[0] + "' AND (z.rid IS null OR z.rid <> 'SEA')  AND z.nid = n._id " +
                        "UNION " +
                        "SELECT  z._id, z." + DBUtils.getLocationNameField(context) + ", p.nome, n." + DBUtils.getLocationNameField(context) + ", '0', \"\", z.popolazione, 3 as country_type FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE z." + DBUtils.getLocationNameField(context) + " LIKE '" + params[0] + "%' AND (z.rid IS null OR z.rid <> 'SEA')  AND z.nid = n._id " +
                        "UNION " +
                        "SELECT z._id, z." + DBUtils.getLocationNameField(context) + ", p.nome, n." + DBUtils.getLocationNameField(context) + ", '0', \"\", z.popolazione, 3 as country_type FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE z." + DBUtils.getLocationNameField(context) + " LIKE '" + params[0] + "%' AND (z.rid IS null OR z.rid <> 'SEA') AND z.nid != '" + context.getString(R.string.languageid_sql) + "' AND z.nid = n._id " +
                        "UNION " +
                        "SELECT z._id, z." + DBUtils.getLocationNameField(context) + ", p.nome, n." + DBUtils.getLocationNameField(context) + ", '1', \"\", z.popolazione, 2 as country_type FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE z." + DBUtils.getLocationNameField(context) + " LIKE '" + params[0] + "%' AND z.nid = n._id AND mare=1 " +
                        "UNION " +
                        "SELECT _id, nome, \"\", \"\", '2', \"\", 0, 3 as country_type FROM mari WHERE nome LIKE '" + params[0] + "%' " +
                        "UNION " +
                        "SELECT _id, nome, \"\", \"\", '3', \"\", 0, 4 as country_type FROM surf_spot WHERE nome LIKE '" + params[0] + "%' " +
                        "UNION " +
                        "SELECT lid, nome, \"\", \"\", '4', \"\", 0, 5 as country_type FROM neve WHERE nome LIKE '" + params[0] + "%' " +
                        "UNION " +
                        "SELECT _id, nome, \"\", \"\", '5', sigla, 0, 6 as country_type FROM strade WHERE nome LIKE '" + params[0] + "%' OR sigla LIKE '" + params[0] + "%' " +
                        ") WHERE type <> '4' ORDER BY country_type ASC,  popolazione DESC, citta ASC LIMIT 0, 1000";
                // The result includes an _id column, which SimpleCursorAdapter needs.
                cursor = db.rawQuery(selectQuery, null);
            } catch (SQLiteException e) {

            }
            // Stays null if the query threw, and onPostExecute then leaves the previous results on
            // screen.
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (!(cursor == null)) {
                // Runs on the main thread; changeCursor also closes the cursor it replaces.
                cityAdapter.changeCursor(cursor);
            }
        }
    }

    /**
     * Apre il dettaglio di una localita dopo aver cliccato su un item della lista
     */
    private class SearchItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
            // Leaving the search view resets any custom background state, when that manager
            // exists.
            if (AdvCustomBackgroundManager.getInstance() != null)
                AdvCustomBackgroundManager.getInstance().resetValues();
            Cursor cursor = cityAdapter.getCursor();
            if (cursor == null) return;
            // Reads _id, citta and TYPE from the row that was tapped; the type is parsed from its
            // string form, such as "3" to 3.
            if (cursor.moveToPosition(position)) {
                int lid = Integer.valueOf(cursor.getString(0));
                String cittaCursor = cursor.getString(1);
                int lidTipo = Integer.valueOf(cursor.getString(4));
                // A target fragment takes priority over every other path: it receives the
                // location, the back stack returns to the meteo alert detail, and the search view
                // is closed.
                if (getTargetFragment() != null) {
                    ((MeteoAlertSearchFragment.MeteoAlertLocationSetListener) getTargetFragment()).onLocationSet(cittaCursor, lid, lidTipo);
                    /* and then go back until the meteo alert detail */
                    FragmentsManager.getInstance().goBackUntilMeteoAlertDetail();
                    ((MainActivity) getActivity()).toggleSearchViewWidget();
                    return;
                }

                if (fromWidgetConfig) {
                    ((SearchActivity) getActivity()).setSelectedLocation(cursor.getString(1), lid, lidTipo);
                    return;
                }

                if (fromWebcamReport) {
                    ((WebcamReportActivity) getActivity()).setSelectedLocation(cursor.getString(1), lid, lidTipo);
                    return;
                }

                // The keyboard is hidden only on the navigation path; the three returns above skip
                // it.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                if (lidTipo == 0) { /* city */
                    // The favourite is stored only if it is not already there, so repeated picks
                    // add no duplicates; after storing, MainActivity saves the list and an
                    // "add_favorite" event is sent.
                    if (addToFav &&  !DBUtils.isFavourites(getActivity(), lid, 0)) {
                        DBUtils.putFavourites(lid, getActivity(), false, 0);
                        ((MainActivity) getActivity()).saveFavourites();
                        PushManager.sendEvent(getActivity(), "add_favorite");
                    }
                    Fragment fragment = new HomeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("lid", lid);
                    fragment.setArguments(bundle);
                    try {
                        FragmentsManager.getInstance().setContentFragment(fragment, true);
                    } catch (Exception e) {
                    }

                } else if (lidTipo == 1 || lidTipo == 2 || lidTipo == 3 || lidTipo == 4) { /* 1 = beach, 2 = sea, 3 = surf spot, 4 snow */
                    if (addToFav &&  !DBUtils.isFavourites(getActivity(), lid, lidTipo)) {
                        DBUtils.putFavourites(lid, getActivity(), false, lidTipo);
                        ((MainActivity) getActivity()).saveFavourites();
                        PushManager.sendEvent(getActivity(), "add_favorite");
                    }
                    Fragment fragment = new SeaSnowFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("lid", lid);
                    bundle.putInt("type", lidTipo);
                    fragment.setArguments(bundle);
                    // Sea and snow pages open only when the host is MainActivity.
                    if (getActivity() instanceof MainActivity) {
                        FragmentsManager.getInstance().setContentFragment(fragment, true);
                    }
                } else if (lidTipo == 5) { /* 5 = highway */
                    List<Map<String, String>> highways = DBUtils.getHighways(getActivity());
                    // Scans all highways for the one whose "id" string parses to lid, opens the
                    // first match and stops; if none matches, nothing opens.
                    for (Map<String, String> highway : highways) {
                        // Integer.valueOf gives an Integer, which is unboxed when compared to the
                        // int lid, so values are compared numerically.
                        if (Integer.valueOf(highway.get("id")) == lid) {
                            if (addToFav &&  !DBUtils.isFavourites(getActivity(), lid, lidTipo)) {
                                DBUtils.putFavourites(lid, getActivity(), false, lidTipo);
                                ((MainActivity) getActivity()).saveFavourites();
                                PushManager.sendEvent(getActivity(), "add_favorite");
                            }
                            Fragment fragment = new HighwayForecastFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("highway", (java.io.Serializable)highway);
                            fragment.setArguments(args);
                            FragmentsManager.getInstance().setContentFragment(fragment, true);
                            break;
                        }
                    }
                }

                // The search view is closed in MainActivity after any navigation branch, including
                // a highway with no match.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).toggleSearchViewWidget();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing here matches the open in onCreate; a DataLoaderTask still running at this point
        // would be using a closed database.
        db.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the fragment is paused.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // searchField was assigned in onCreateView, which runs before this method, so focus and
        // the forced keyboard can be requested at once.
        searchField.requestFocus();
        
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    private void getCronology() {
        Gson gson = new Gson();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Type type = new TypeToken<ArrayList<LocationChronology>>(){}.getType();
        // The history is kept as one JSON array under the "Chronology" key and decoded into a list
        // of LocationChronology; users of locations check it for null.
        locations = gson.fromJson(sharedPref.getString("Chronology", ""), type);
    }

    private void setCronologyList() {
        getCronology();
        // A new ChronologyAdapter is built every time, so text edits below two characters re-read
        // the stored history.
        listView.setAdapter(new ChronologyAdapter(getActivity(), locations, true));
        // The list listener is replaced along with the adapter, so a tap is never resolved against
        // the wrong data.
        listView.setOnItemClickListener(new CronologyItemClickListener());
    }

    /**
     * Apre il dettaglio di una localita dalla cronologia dopo aver cliccato su un item della lista
     */
    private class CronologyItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
            // The size check stops a tap on a position past the end of the decoded list; lid and
            // type are stored as strings and parsed to ints.
            if (locations != null && locations.size() > position) {
                LocationChronology locationChronology = locations.get(position);
                int lid = Integer.parseInt(locationChronology.getLid());
                int lidTipo = Integer.parseInt(locationChronology.getType());
                // Unlike search results, history picks never go to a target fragment, never add
                // favourites and leave the keyboard alone.
                if (fromWidgetConfig) {
                    ((SearchActivity) getActivity()).setSelectedLocation(locationChronology.getName(), lid, lidTipo);
                    return;
                }

                if (fromWebcamReport) {
                    ((WebcamReportActivity) getActivity()).setSelectedLocation(locationChronology.getName(), lid, lidTipo);
                    return;
                }
                if (lidTipo == 0) { /* city */
                    Fragment fragment = new HomeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("lid", lid);
                    fragment.setArguments(bundle);
                    // City pages open only inside MainActivity, while sea, snow and highway pages
                    // below open whatever the host is.
                    if (getActivity() instanceof MainActivity) {
                        // Before opening the page, the side menu selection is reset to its first
                        // item when a menu fragment exists.
                        if (FragmentsManager.getInstance().getActualMenuFragment() != null) {
                            FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
                        }
                        FragmentsManager.getInstance().setContentFragment(fragment, true);
                    }

                } else if (lidTipo == 1 || lidTipo == 2 || lidTipo == 3 || lidTipo == 4) { /* 1 = beach, 2 = sea, 3 = surf spot, 4 snow */
                    Fragment fragment = new SeaSnowFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("lid", lid);
                    bundle.putInt("type", lidTipo);
                    fragment.setArguments(bundle);
                    if (FragmentsManager.getInstance().getActualMenuFragment() != null) {
                        FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
                    }
                    FragmentsManager.getInstance().setContentFragment(fragment, true);
                } else if (lidTipo == 5) { /* 5 = highway */
                    List<Map<String, String>> highways = DBUtils.getHighways(getActivity());
                    // The same id lookup as in the search click: the first highway whose "id"
                    // matches lid is opened, and no match opens nothing.
                    for (Map<String, String> highway : highways) {
                        if (Integer.valueOf(highway.get("id")) == lid) {
                            Fragment fragment = new HighwayForecastFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("highway", (java.io.Serializable)highway);
                            fragment.setArguments(args);
                            if (FragmentsManager.getInstance().getActualMenuFragment() != null) {
                                FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
                            }
                            FragmentsManager.getInstance().setContentFragment(fragment, true);
                            break;
                        }
                    }
                }

                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).toggleSearchViewWidget();
            }
        }
    }
}
