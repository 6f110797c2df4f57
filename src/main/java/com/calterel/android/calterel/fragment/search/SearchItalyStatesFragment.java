/*
 * Shows the provinces of the region picked in SearchItalyFragment, forming the middle step of the
 * search. onCreateView reads the region, type and flags from its arguments and loads the provinces
 * for that region and type. On a tap it opens SearchItalyCitiesFragment with the chosen province
 * and the same type, flags and target fragment. The next step shows in the main content or on the
 * SearchActivity stack, depending on the flag for widget configuration.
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
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.widget.SearchActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchItalyStatesFragment extends Fragment implements AdapterView.OnItemClickListener {

  private HashMap<String, String> currentRegion;
  /**
   * Province rows; onItemClick looks up the tapped one in this same list by position.
   */
  private List<Map<String, String>> states;
  private int type;
  private boolean addToFav = false;
  private boolean fromWidgetConfig = false;

  public SearchItalyStatesFragment() {
    super();
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.search_actions, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Needed so onCreateOptionsMenu is called and the search action shows.
    setHasOptionsMenu(true);
    if (FragmentsManager.getInstance() != null) {
      FragmentsManager.getInstance().setDrawerBack();
    }
    View view = inflater.inflate(R.layout.fragment_search_locations_menu, container, false);
    //noinspection unchecked
    currentRegion = (HashMap<String, String>) getArguments().getSerializable("region");
    // SearchItalyFragment forwards the "type" it was opened with (0 from the Italy search).
    type = getArguments().getInt("type", 0);
    // Unlike SearchItalyFragment, this step reads the arguments without a null check, so it must
    // always be opened with them.
    addToFav = getArguments().getBoolean("add_to_fav", false);
    fromWidgetConfig = getArguments().getBoolean("from_widget_config", false);
    if (FragmentsManager.getInstance() != null) {
      // The region's "nome" becomes the action bar title.
      FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(currentRegion.get("nome"));
    }
    // Provinces are looked up by the region's "rid" key together with the type, so the region map
    // must carry "rid".
    states = DBUtils.getProvince(getActivity(), currentRegion.get("rid"), type);
    ListView menuList = (ListView) view.findViewById(R.id.menu_list);
    // Only "nome" is bound, so each province row must have a "nome" entry to show a title.
    menuList.setAdapter(new SimpleAdapter(getActivity(), states, R.layout.menu_search_normal_row, new String[]{"nome"}, new int[]{R.id.menu_item_title}));
    menuList.setOnItemClickListener(this);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (FragmentsManager.getInstance() != null) {
      FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    //noinspection unchecked
    HashMap<String, String> state = (HashMap<String, String>) states.get(position);
    // The province map is sent on as "state"; the cities step reads its "nome" for the title and
    // "pid" for the query.
    Fragment newFragment = new SearchItalyCitiesFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("state", state);
    bundle.putInt("type", type);
    bundle.putBoolean("add_to_fav", addToFav);
    bundle.putBoolean("from_widget_config", fromWidgetConfig);
    newFragment.setArguments(bundle);
    if (getTargetFragment() != null) {
      // Target fragment is passed on so the cities step can report the final pick to it.
      newFragment.setTargetFragment(getTargetFragment(), 0);
    }
    if (!fromWidgetConfig) {
      // This single-argument call differs from the cities step, which passes true as a second
      // argument.
      FragmentsManager.getInstance().setContentFragment(newFragment);
    } else {
      ((SearchActivity)getActivity()).addFragmentToStack(newFragment);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_search) {
      ((MainActivity) getActivity()).toggleSearchViewWidget();
    }
    return super.onOptionsItemSelected(item);
  }

}
