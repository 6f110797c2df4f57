/*
 * Shows the first search step, a list of regions loaded for the given "type". On a tap it opens
 * SearchItalyStatesFragment with the chosen region. It passes along the type, favourites and
 * widget flags and any target fragment, so the last step knows how to finish. The flag for widget
 * configuration decides which host shows the next step: the main FragmentsManager or the
 * SearchActivity stack.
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

public class SearchItalyFragment extends Fragment implements AdapterView.OnItemClickListener {

  private List<Map<String, String>> regions;
  private boolean addToFav = false;
  private boolean fromWidgetConfig = false;
  private int type = 0;

  public SearchItalyFragment() {
    super();
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.search_actions, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    if (FragmentsManager.getInstance() != null) {
      FragmentsManager.getInstance().setDrawerBack();
      FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(R.string.search_italy);
    }
    View view = inflater.inflate(R.layout.fragment_search_locations_menu, container, false);
    // Arguments are optional at this level; without them the type is 0 and both flags are false.
    if (getArguments() != null) {
      addToFav = getArguments().getBoolean("add_to_fav", false);
      fromWidgetConfig = getArguments().getBoolean("from_widget_config", false);
      type = getArguments().getInt("type", 0);
    }
    // Each row needs a "nome" key, which is what the adapter shows as the title.
    regions = DBUtils.getRegions(getActivity(), type);
    ListView menuList = (ListView) view.findViewById(R.id.menu_list);
    menuList.setAdapter(new SimpleAdapter(getActivity(), regions, R.layout.menu_search_normal_row, new String[]{"nome"}, new int[]{R.id.menu_item_title}));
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
    // The row is cast to HashMap so it can go into the bundle as a Serializable; it reaches the
    // provinces step as "region".
    HashMap<String, String> region = (HashMap<String, String>) regions.get(position);
    Fragment newFragment = new SearchItalyStatesFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("region", region);
    // The type and both flags are copied unchanged, since SearchItalyCitiesFragment reads them two
    // steps later.
    bundle.putInt("type", type);
    bundle.putBoolean("add_to_fav", addToFav);
    bundle.putBoolean("from_widget_config", fromWidgetConfig);
    newFragment.setArguments(bundle);
    // The target is passed down each level so the cities step can report the pick to it directly.
    if (getTargetFragment() != null) {
      newFragment.setTargetFragment(getTargetFragment(), 0);
    }
    if (!fromWidgetConfig) {
      // In widget configuration FragmentsManager is not used; SearchActivity adds the next step to
      // its own stack.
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
