/*
 * Shows the continents from DBUtils.getContinents as the first step of the world location picker.
 * Tapping a continent opens SearchWorldStatesFragment with that continent's map and the add_to_fav
 * and from_widget_config flags copied from this fragment's own arguments. Any target fragment is
 * handed on, so a later selection can reach it. The next screen goes through FragmentsManager
 * normally, or onto SearchActivity's stack when picking for widget configuration.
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
 * A simple {@link Fragment} subclass.
 *
 */
public class SearchWorldFragment extends Fragment implements AdapterView.OnItemClickListener {

    public SearchWorldFragment() {
        // Required empty public constructor
    }

    private List<Map<String, String>> continents;

    private boolean addToFav = false;
    private boolean fromWidgetConfig = false;

    @Override
    @SuppressLint("NewApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        /* Search Action */
        inflater.inflate(R.menu.search_actions, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        if (FragmentsManager.getInstance() != null) {
            FragmentsManager.getInstance().setDrawerBack();
            FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(R.string.search_world);
        }

        View layout = inflater.inflate(R.layout.fragment_search_locations_menu, container, false);

        // Arguments are optional here, and without them both flags stay false.
        if (null != getArguments()) {
            addToFav = getArguments().getBoolean("add_to_fav", false);
            fromWidgetConfig = getArguments().getBoolean("from_widget_config", false);
        }

        continents = DBUtils.getContinents(getActivity());

        ListView listView = (ListView) layout.findViewById(R.id.menu_list);

        // Each row shows a continent's nome, and onItemClick reads the same list by position.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), this.continents, R.layout.menu_search_normal_row, new String[] { "nome" }, new int[] { R.id.menu_item_title });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (FragmentsManager.getInstance() != null) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View selectedItemView, int selectedItemPosition, long selectedItemId) {
        HashMap<String, String> continent = (HashMap<String, String>) this.continents.get(selectedItemPosition);
        Fragment fragment = new SearchWorldStatesFragment();
        Bundle args = new Bundle();
        // The whole continent map is passed as a Serializable. Forwarding both flags keeps the
        // favourite and widget-config behaviour through the following screens.
        args.putSerializable("continent", continent);
        args.putBoolean("add_to_fav", addToFav);
        args.putBoolean("from_widget_config", fromWidgetConfig);
        fragment.setArguments(args);

        // Passing the target on lets a later screen deliver the chosen location back to it.
        if (getTargetFragment() != null) {
            fragment.setTargetFragment(getTargetFragment(), 0);
        }

        // In widget configuration the host is a SearchActivity rather than the main content area,
        // so the fragment goes onto that activity's own stack.
        if (!fromWidgetConfig) {
            FragmentsManager.getInstance().setContentFragment(fragment);
        } else {
            ((SearchActivity) getActivity()).addFragmentToStack(fragment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the search view widget, and the call still falls through to the superclass.
        if (item.getItemId() == R.id.action_search) {
            ((MainActivity) getActivity()).toggleSearchViewWidget();

        }
        return super.onOptionsItemSelected(item);
    }

}
