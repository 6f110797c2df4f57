/*
 * Shows a list of search categories and opens the chosen search screen. Which rows appear depends
 * on the language resource, the light variant, widget-configuration mode and whether a target
 * fragment is set. onCreateView reads the flags from the arguments, sets up the toolbar unless a
 * widget is being configured, and builds the rows for a SimpleAdapter. The click listener shifts
 * the tapped position back to a fixed index from 0 to 5, one per category. The chosen screen
 * either replaces the main content or is pushed on SearchActivity's stack. A place picked from
 * favourites is passed to the target fragment as a meteo alert location.
 */
package com.calterel.android.calterel.fragment.search;

import android.annotation.SuppressLint;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.ChronologyFragment;
import com.calterel.android.calterel.fragment.SnowFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.utils.VariantUtils;
import com.calterel.android.calterel.widget.SearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchFragment extends Fragment  {
	private SimpleAdapter categoriesListAdapter;
	private ListView listView;
	/**
	 * These flags are read in onCreateView and passed on to child screens. fromWidgetConfig
	 * decides between the main content and SearchActivity's fragment stack.
	 */
	private boolean addToFav = false;
	private boolean fromWidgetConfig = false;
	private boolean fromMenu = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View callView = inflater.inflate(R.layout.fragment_search_menu, container, false);
		// With no arguments, all three flags keep their false defaults, so the else branch always
		// sets the title. Its result then depends only on the device: phones get the menu icon and
		// the drawer indicator, and tablets get no navigation icon.
		if(getArguments()!=null)
		{
			addToFav = getArguments().getBoolean("add_to_fav", false);
			fromWidgetConfig = getArguments().getBoolean("from_widget_config", false);
			fromMenu = getArguments().getBoolean("from_menu", false);
			if(!fromWidgetConfig) {
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_search));

				// When adding to favourites, a back arrow replaces the drawer indicator. Otherwise
				// the drawer menu icon is shown.
				if(addToFav)
				{
					FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
					FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
				}
				else
				{
					FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
					FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);

				}
			}

		}
		else {

			if (!fromWidgetConfig) {
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_search));
				if(!getContext().getResources().getBoolean(R.bool.isTablet)) {
					FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
					FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
				} else {
					FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(null);
					FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
				}

			}
		}
		setHasOptionsMenu(true);
		// The Italy and Roads rows depend on this test. The click listener repeats the same test
		// to undo the position shifts caused by rows that are left out.
		boolean isItalian = getString(R.string.languageid).equalsIgnoreCase("ita");

		// Each map holds a drawable id as a string under "icon" and the label under "title", and
		// the adapter binds them to the row's icon and title views. Row order must stay Italy,
		// World, Sea, Snow, Roads or Favourites, then Chronology, because the click mapping relies
		// on it.
		List<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>();

		if (isItalian)
		{
			HashMap<String,String> item_0 = new HashMap<String, String>();
			item_0.put("icon", String.valueOf(R.drawable.it_icon)); 	item_0.put("title", getString(R.string.search_italy));
			categories.add(item_0);
		}

		HashMap<String,String> item_1 = new HashMap<String, String>();
		item_1.put("icon", String.valueOf(R.drawable.more_icon)); 		item_1.put("title", getString(R.string.search_world));
		categories.add(item_1);

		HashMap<String,String> item_2 = new HashMap<String, String>();
		item_2.put("icon", String.valueOf(R.drawable.ondomare_icon)); 	item_2.put("title", getString(R.string.search_sea));
		categories.add(item_2);

		if(!VariantUtils.isLightVersion())
		{
			HashMap<String,String> item_3 = new HashMap<String, String>();
			item_3.put("icon", String.valueOf(R.drawable.neve_icon)); 		item_3.put("title", getString(R.string.search_snow));
			categories.add(item_3);
		}

		// Roads needs no target fragment and Favourites needs one, so at most one of them appears,
		// and either one takes index 4.
		if (isItalian && !fromWidgetConfig && getTargetFragment() == null) {
			HashMap<String,String> item_4 = new HashMap<String, String>();
			item_4.put("icon", String.valueOf(R.drawable.highway_icon)); 	item_4.put("title", getString(R.string.search_roads));
			categories.add(item_4);
		}

		if(getTargetFragment() != null)
		{
			HashMap<String,String> item_6 = new HashMap<String, String>();
			item_6.put("icon", String.valueOf(R.drawable.favourites_icon)); item_6.put("title", getString(R.string.favourite_title));
			categories.add(item_6);
		}

		// Chronology is added last in every case.
		HashMap<String,String> item_5 = new HashMap<String, String>();
		item_5.put("icon", String.valueOf(R.drawable.cronologia_icon)); item_5.put("title", getString(R.string.menu_chronology));

		categories.add(item_5);

		listView = (ListView) callView.findViewById(R.id.menu_list);

		categoriesListAdapter = new SimpleAdapter(	getActivity(), 
				categories,
				R.layout.menu_search_category_row, 
				new String[] { "icon", "title" }, 
				new int[] { R.id.menu_item_icon, R.id.menu_item_title });

		setCategoriesList();

		return callView;
	}

	private void setCategoriesList() {
		listView.setAdapter(categoriesListAdapter);
		listView.setOnItemClickListener(new CategoriesItemClickListener());
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.search_actions, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	

		switch (item.getItemId()) 
		{
			case R.id.action_search:

				// The activity type decides the call. If the activity is not a MainActivity, the
				// cast throws and the catch treats it as a SearchActivity. With a target fragment,
				// MainActivity's search widget receives that fragment.
				try {
					if (getTargetFragment() != null) {
						((MainActivity) getActivity()).toggleSearchViewWidget(getTargetFragment());
					} else {
						((MainActivity) getActivity()).toggleSearchViewWidget();
					}
				}
				catch(Exception ex)
				{
					((SearchActivity)getActivity()).toggleSearchViewWidget();
				}
				break;

		}		

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns a visible row position into a fixed category index by adding one for each hidden row
	 * before it. The shifts run in order: Italy hidden, then Snow hidden in the light version,
	 * then Roads and Favourites both absent.
	 */
	private class CategoriesItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			boolean isItalian = getString(R.string.languageid).equalsIgnoreCase("ita");

			// Align the position with the full category list when some entries are hidden
			if (!isItalian) {
				position = position + 1;
			}

			// The light version has no Snow row, so positions past Sea (2) move up by one. In the
			// Italian list Italy, World, Sea, Roads, Chronology, a tap on Roads at 3 becomes 4,
			// and the next check leaves it at 4.
			if(VariantUtils.isLightVersion())
			{
				if(position > 2 )
				{
					position = position + 1;
				}
			}
			// Without the Roads or Favourites row, Chronology sits at index 4 and maps to 5.
			if (position >= 4 && !(isItalian && !fromWidgetConfig) && getTargetFragment() == null) {
				position = position + 1;
			}
			// After the shifts, each index names one category: 0 Italy, 1 World, 2 Sea, 3 Snow, 4
			// Roads or Favourites, 5 Chronology. In a non-Italian full list (World, Sea, Snow,
			// Chronology), a tap at 3 becomes 4 and then 5.
			switch (position) 
			{
				// Cases 0, 1 and 2 and the Roads branch of case 4 follow one pattern. Each passes
				// add_to_fav and from_widget_config, forwards any target fragment, and shows the
				// screen in the main content, or on SearchActivity's stack when configuring a
				// widget.
				case 0:
				{
					Fragment f = new SearchItalyFragment();
					Bundle args = new Bundle();
					args.putBoolean("add_to_fav", addToFav);
					args.putBoolean("from_widget_config", fromWidgetConfig);
					f.setArguments(args);

					if(getTargetFragment() != null)
						f.setTargetFragment(getTargetFragment(), 0);

					if (!fromWidgetConfig) {
						FragmentsManager.getInstance().setContentFragment(f);
					}
					else
					{
						((SearchActivity)getActivity()).addFragmentToStack(f);
					}
				}
				break;
				case 1:
				{
					Fragment f = new SearchWorldFragment();
					Bundle args = new Bundle();
					args.putBoolean("add_to_fav", addToFav);
					args.putBoolean("from_widget_config", fromWidgetConfig); 
					f.setArguments(args);	

					if(getTargetFragment() != null)
						f.setTargetFragment(getTargetFragment(), 0);

					if (!fromWidgetConfig) 
					{
						FragmentsManager.getInstance().setContentFragment(f);
					} else 
					{
						((SearchActivity) getActivity()).addFragmentToStack(f);
					}
				}
				break;
				case 2:
				{
					Fragment f = new SearchWorldStatesFragment();

					Bundle args = new Bundle();
					args.putInt("type", 1);
					args.putBoolean("add_to_fav", addToFav);
					args.putBoolean("from_widget_config", fromWidgetConfig);
					f.setArguments(args);	

					if(getTargetFragment() != null)
						f.setTargetFragment(getTargetFragment(), 0);

					if (!fromWidgetConfig) 
					{
						FragmentsManager.getInstance().setContentFragment(f);
					} else 
					{
						((SearchActivity) getActivity()).addFragmentToStack(f);
					}
				}
				break;
				case 3:
					// Snow goes to the main content without arguments, even in
					// widget-configuration mode.
					FragmentsManager.getInstance().setContentFragment(new SnowFragment());
					break;
				case 4:
				{
					// A target fragment means the Favourites row holds index 4. It opens the
					// favourites picker for a result under request code 1001, which
					// onActivityResult handles.
					if(getTargetFragment() != null)
					{

						Intent favouriteList = new Intent(getActivity(), FavouriteSearchListActivity.class);
						startActivityForResult(favouriteList, 1001);
					}
					else
					{
						Fragment f = new SearchHighwayFragment();

						Bundle args = new Bundle();
						args.putBoolean("add_to_fav", addToFav);
						args.putBoolean("from_widget_config", fromWidgetConfig);
						f.setArguments(args);

						if(getTargetFragment() != null)
							f.setTargetFragment(getTargetFragment(), 0);

						if (!fromWidgetConfig) {
							FragmentsManager.getInstance().setContentFragment(f);
						} else {
							((SearchActivity) getActivity()).addFragmentToStack(f);
						}
					}
				}
				break;
				case 5:
					// Chronology, like Snow, always replaces the main content and takes no
					// arguments.
					FragmentsManager.getInstance().setContentFragment(new ChronologyFragment());
					break;

			}

		}
	}

	/**
	 * Reads the place name, id and type from the result, with 0 as the default for the id and
	 * type. With a target fragment, it passes them to that fragment as a
	 * MeteoAlertLocationSetListener and then goes back to the meteo alert detail.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The favourites picker left without a choice returns no intent.
		if (data == null) return;
		String name = data.getStringExtra("place_name");
		int id = data.getIntExtra("place_id", 0);
		int place_type = data.getIntExtra("place_type", 0);

		if(getTargetFragment() != null)
		{
			((MeteoAlertSearchFragment.MeteoAlertLocationSetListener)getTargetFragment()).onLocationSet(name, id, place_type);
			FragmentsManager.getInstance().goBackUntilMeteoAlertDetail();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Opened from the menu with a target fragment, the search widget is shown as soon as the
		// view exists.
		if (fromMenu && getTargetFragment() != null) {
			((MainActivity) getActivity()).toggleSearchViewWidget(getTargetFragment());
		}
	}
}
