/*
 * Lists the nations that DBUtils.getNations returns for an optional continent and a search type,
 * both read from the fragment's arguments. Tapping a nation opens the next search level with a new
 * argument bundle. onCreateView stores the rows and the type in fields, and onItemClick reads them
 * back by list position. Type 0 leads to SearchWorldCitiesFragment. For any other type, the row
 * whose _id is "IT" leads to SearchItalyFragment and every other row leads to
 * SearchItalyCitiesFragment. The add_to_fav and from_widget_config flags pass on unchanged, and
 * from_widget_config also decides whether FragmentsManager or the host SearchActivity shows the
 * next screen.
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

/**
 * Nations level of the world search. Type 0 lists the nations of the "continent" and hands the
 * chosen one to SearchWorldCitiesFragment; type 1 (sea) and 4 (snow) list the nations that have
 * such places: Italy goes on to its regions, any other nation to its places.
 */
public class SearchWorldStatesFragment extends Fragment implements AdapterView.OnItemClickListener {

  /**
   * Rows in on-screen order, so a click position indexes this list directly; each map needs "nome"
   * for the row text and "_id" for the Italy check in onItemClick.
   */
  private List<Map<String, String>> nations;
  /**
   * Search type from the arguments, 0 when absent; 0 means the continent's nations, and any other
   * value is forwarded to the next fragment under "type".
   */
  private int type;
  private boolean addToFav = false;
  private boolean fromWidgetConfig = false;

  public SearchWorldStatesFragment() {
    super();
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.search_actions, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without this call onCreateOptionsMenu is never invoked, and the search action does not
    // appear.
    setHasOptionsMenu(true);
    if (FragmentsManager.getInstance() != null) {
      FragmentsManager.getInstance().setDrawerBack();
    }
    View view = inflater.inflate(R.layout.fragment_search_locations_menu, container, false);
    //noinspection unchecked
    HashMap<String, String> continent = (HashMap<String, String>) getArguments().getSerializable("continent");
    // Every argument falls back to a default when missing. A null continent gives the generic
    // search_nations title and passes a null continent id to getNations, so only the type filters
    // the nations.
    type = getArguments().getInt("type", 0);
    addToFav = getArguments().getBoolean("add_to_fav", false);
    fromWidgetConfig = getArguments().getBoolean("from_widget_config", false);
    if (FragmentsManager.getInstance() != null) {
      FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(
          continent != null ? continent.get("nome") : getString(R.string.search_nations));
    }
    nations = DBUtils.getNations(getActivity(), continent != null ? continent.get("nid") : null, type);
    ListView menuList = (ListView) view.findViewById(R.id.menu_list);
    // SimpleAdapter binds only each row's "nome" to menu_item_title; the other keys stay in the
    // maps for the click handler.
    menuList.setAdapter(new SimpleAdapter(getActivity(), nations, R.layout.menu_search_normal_row, new String[]{"nome"}, new int[]{R.id.menu_item_title}));
    menuList.setOnItemClickListener(this);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (FragmentsManager.getInstance() != null) {
      // Turns the drawer indicator back on when this view goes, after onCreateView called
      // setDrawerBack.
      FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    //noinspection unchecked
    HashMap<String, String> nation = (HashMap<String, String>) nations.get(position);
    Fragment newFragment;
    Bundle bundle = new Bundle();
    // Example: with type 1, a tap on the row whose _id is "IT" sends only type and the two flags
    // to SearchItalyFragment, while any other nation sends its whole row as "state" and its _id as
    // "nation".
    if (type == 0) {
      newFragment = new SearchWorldCitiesFragment();
      bundle.putSerializable("state", nation);
    } else if ("IT".equals(nation.get("_id"))) {
      newFragment = new SearchItalyFragment();
      bundle.putInt("type", type);
    } else {
      newFragment = new SearchItalyCitiesFragment();
      bundle.putSerializable("state", nation);
      bundle.putString("nation", nation.get("_id"));
      bundle.putInt("type", type);
    }
    // Both flags are copied on every branch, so they reach the last level of the search whichever
    // path is taken.
    bundle.putBoolean("add_to_fav", addToFav);
    bundle.putBoolean("from_widget_config", fromWidgetConfig);
    newFragment.setArguments(bundle);
    // The next level gets the same target fragment as this one, with request code 0.
    if (getTargetFragment() != null) {
      newFragment.setTargetFragment(getTargetFragment(), 0);
    }
    // When from_widget_config is true the host is cast to SearchActivity and keeps its own stack;
    // otherwise FragmentsManager replaces the main content.
    if (!fromWidgetConfig) {
      FragmentsManager.getInstance().setContentFragment(newFragment);
    } else {
      ((SearchActivity) getActivity()).addFragmentToStack(newFragment);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The search action toggles MainActivity's search widget, and the item still goes to super
    // afterwards.
    if (item.getItemId() == R.id.action_search) {
      ((MainActivity) getActivity()).toggleSearchViewWidget();
    }
    return super.onOptionsItemSelected(item);
  }
}
