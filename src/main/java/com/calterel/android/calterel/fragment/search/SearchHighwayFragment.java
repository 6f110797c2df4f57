/*
 * Lists highways from the local database and, on a tap, opens a forecast for the chosen one, first
 * adding it to favourites when add_to_fav is set. onCreateView sets the back navigation and title,
 * reads the flag, loads the highways and binds their "sigla" and "nome" values to each row. The
 * same highway list backs both the adapter and the click lookup. The search action toggles the
 * main activity's search widget.
 */
package com.calterel.android.calterel.fragment.search;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.HighwayForecastFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.DBUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchHighwayFragment extends Fragment implements AdapterView.OnItemClickListener {
	private boolean addToFav = false;
	/**
	 * The same list backs the adapter, so a clicked position indexes straight into it.
	 */
	private List<Map<String,String>> highways;

	public SearchHighwayFragment() 
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		if(FragmentsManager.getInstance() != null)
		{
			FragmentsManager.getInstance().setDrawerBack();
			FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(R.string.search_roads);
		}

		View callView = inflater.inflate(R.layout.fragment_search_highway_menu, container, false);

		if(getArguments()!=null)
		{
			addToFav = getArguments().getBoolean("add_to_fav", false);
		}	
		
		ListView listView = (ListView) callView.findViewById(R.id.menu_list);	
		
		// Each row map needs "sigla" and "nome" for display, and "id" and "type" as integer
		// strings, which onItemClick parses with Integer.parseInt.
		highways = DBUtils.getHighways(getActivity());

		SimpleAdapter categoriesListAdapter = new SimpleAdapter(	getActivity(), 
																highways,
																R.layout.traffic_search_list_item, 
																new String[] { "sigla", "nome" }, 
																new int[] { R.id.item_code, R.id.item_title });

		listView.setAdapter(categoriesListAdapter);
		listView.setOnItemClickListener(this);
		
		return callView;
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.search_actions, menu);
	}
	
	@Override
	public void onDestroyView() {	
		super.onDestroyView();
		// Runs on every view teardown, so the screen shown next starts with the drawer indicator
		// enabled unless it changes it.
		if(FragmentsManager.getInstance() != null)
			FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The cast to HashMap gives a Serializable value, so the whole row can go into the
		// forecast fragment's arguments through putSerializable.
		HashMap<String, String> highway = (HashMap<String, String>) this.highways.get(position);

		// A highway is stored only if it is not already a favourite. Storing it also saves the
		// favourites and sends add_favorite. The forecast opens in every case.
		if(addToFav) {
			if (!DBUtils.isFavourites(getActivity(),Integer.parseInt(highway.get("id")), Integer.parseInt(highway.get("type")))) {
				DBUtils.putFavourites(Integer.parseInt(highway.get("id")), getActivity(), false, Integer.parseInt(highway.get("type")));
				MainActivity activity = (MainActivity) getActivity();
				MainActivity.saveFavourites();
				PushManager.sendEvent(getActivity(), "add_favorite");
			}
		}

    	Fragment f = new HighwayForecastFragment();
		Bundle args = new Bundle();
		args.putSerializable("highway", highway);
		f.setArguments(args);

		FragmentsManager.getInstance().setContentFragment(f, true);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) 
		{
			// This search action always treats the activity as a MainActivity and passes no target
			// fragment.
			case R.id.action_search:
				((MainActivity)getActivity()).toggleSearchViewWidget();
			break;
		}		
		
		return super.onOptionsItemSelected(item);
	}

}
