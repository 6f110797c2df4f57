/*
 * Shows a list of highways read from the local database, with an extra "all roads" row in first
 * place, and opens a detail screen for the tapped row. onCreateView sets up the main activity's
 * action bar, loads the rows, puts the marker row at index 0 and binds the list to a
 * SimpleAdapter. onItemClick reads the same list by position and passes the chosen row, and
 * whether it is the marker row, to TrafficDetailFragment. The options menu holds only a search
 * action, which toggles the activity's search widget.
 */
package com.calterel.android.calterel.fragment;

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
import com.calterel.android.calterel.utils.AnalyticsUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficListFragment extends Fragment implements AdapterView.OnItemClickListener {


    private ListView trafficList;

    /**
     * Only the presence of this key matters: onItemClick tests it with containsKey and never reads
     * its value.
     */
    public final static String ALL_ROADS_KEY = "all_roads";

    /**
     * Rows keyed by "sigla" and "nome"; onItemClick indexes this same list, so its order must
     * match the ListView's positions.
     */
    private List<Map<String, String>> highways = null;


    public TrafficListFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Runs only because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.search_only_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "traffico");

        // Without this, neither onCreateOptionsMenu nor onOptionsItemSelected is called for this
        // fragment.
        setHasOptionsMenu(true);

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.traffic_title));
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        // Only on phones (isTablet false) is the navigation icon replaced with the grey menu icon.
        if (!getContext().getResources().getBoolean(R.bool.isTablet)) FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);

        View v = inflater.inflate(R.layout.fragment_traffic_list, container, false);

        trafficList = v.findViewById(R.id.traffic_list);

        // Reloaded on each view creation; the insert at index 0 below needs the returned list to
        // be modifiable.
        highways = DBUtils.getHighways(getActivity());


        // aggiungo in testa la riga per indicare "Tutta la rete"
        Map<String, String> datum = new HashMap<String, String>();
        // The value is never read; only the key's presence marks this row.
        datum.put(ALL_ROADS_KEY, "1");
        datum.put("sigla", getString(R.string.traffic_all_roads));
        // Empty name leaves the item_title field blank for this row.
        datum.put("nome", "");
        highways.add(0, datum);

        // Each row shows "sigla" in code_title and "nome" in item_title.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), highways, R.layout.traffic_list_item, new String[] {"sigla", "nome"}, new int[] {R.id.code_title, R.id.item_title});
        trafficList.setAdapter(adapter);

        trafficList.setOnItemClickListener(this);


        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position equals the list index because the adapter wraps this list, so position 0 is the
        // all-roads row.
        Map<String, String> highway = (Map<String, String>)highways.get(position);

        TrafficDetailFragment trafficDetailFragment = new TrafficDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("sigla", highway.get("sigla"));
        // The cast holds at runtime only if the row map is Serializable, as the HashMap marker row
        // is.
        bundle.putSerializable("highway", (Serializable) highway);
        // Tapping row 0 gives true; a row without the key gives false.
        boolean allRoads = highway.containsKey(ALL_ROADS_KEY);
        bundle.putBoolean(ALL_ROADS_KEY, allRoads);

        trafficDetailFragment.setArguments(bundle);
        FragmentsManager.getInstance().setContentFragment(trafficDetailFragment, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_search) {

            ((MainActivity)getActivity()).toggleSearchViewWidget();
        }

        // The search case also falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
