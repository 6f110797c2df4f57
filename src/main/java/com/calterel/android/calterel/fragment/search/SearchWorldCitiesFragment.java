/*
 * Lists the cities of one state and routes a tapped city to one of three places. The state comes
 * as a map under the "state" argument: its _id feeds DBUtils.getWWCity and its nome becomes the
 * action bar title. A tap goes to the target fragment if one is set, otherwise to the
 * widget-config SearchActivity, otherwise it may save a favourite and then opens HomeFragment for
 * that city. The drawer indicator is turned off in onCreateView and back on in onDestroyView.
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
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.widget.SearchActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class SearchWorldCitiesFragment extends Fragment implements AdapterView.OnItemClickListener {

    public SearchWorldCitiesFragment() {
        // Required empty public constructor
    }

    private HashMap<String, String> currentState;
    private List<Map<String, String>> cities;

    /**
     * Both flags come from the arguments and decide where onItemClick sends a tapped city.
     */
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
        // This call is what lets onCreateOptionsMenu add the search action and
        // onOptionsItemSelected receive its clicks.
        setHasOptionsMenu(true);
        if (FragmentsManager.getInstance() != null) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        }

        View layout = inflater.inflate(R.layout.fragment_search_locations_menu, container, false);

        // Requires arguments holding a HashMap under "state", which is read here for nome and _id.
        currentState = (HashMap<String, String>) getArguments().getSerializable("state");
        addToFav = getArguments().getBoolean("add_to_fav", false);
        fromWidgetConfig = getArguments().getBoolean("from_widget_config", false);

        if (FragmentsManager.getInstance() != null) {
            FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(currentState.get("nome"));
        }

        cities = DBUtils.getWWCity(getActivity(), currentState.get("_id"));

        ListView listView = (ListView) layout.findViewById(R.id.menu_list);

        listView.setDivider(ThemeUtils.getInsetListDividerDrawable(getContext()));
        listView.setDividerHeight(Dips.asIntPixels(0.5f, getContext()));

        // Each row binds a city's citta value to the row title. The list passed here is the same
        // one onItemClick indexes by position.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), this.cities, R.layout.menu_search_detail_row, new String[] { "citta" }, new int[] { R.id.menu_item_title });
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
        HashMap<String, String> city = (HashMap<String, String>) this.cities.get(selectedItemPosition);
        // The city's id must be a numeric string. Every branch below passes the parsed value on as
        // the location id, and the first two also pass 0.
        int cid = Integer.parseInt(city.get("id"));

        // Order matters here: a target fragment wins over widget configuration, which wins over
        // the normal favourite-and-home path. The first two branches return early.
        if (getTargetFragment() != null) {
            ((MeteoAlertSearchFragment.MeteoAlertLocationSetListener) getTargetFragment()).onLocationSet(city.get("citta"), cid, 0);
            FragmentsManager.getInstance().goBackUntilMeteoAlertDetail();
            return;
        }

        if (fromWidgetConfig) {
            ((SearchActivity) getActivity()).setSelectedLocation(city.get("citta"), cid, 0);
            return;
        }

        // Adds the favourite only when it is not already stored, so repeated taps neither
        // duplicate it nor resend the add_favorite event.
        if (addToFav && !DBUtils.isFavourites(getActivity(), cid, 0)) {
            DBUtils.putFavourites(cid, getActivity(), false, 0);

            MainActivity activity = (MainActivity) getActivity();
            activity.saveFavourites();

            PushManager.sendEvent(getActivity(), "add_favorite");
        }

        //CambioLocalita
        Fragment fragment = new HomeFragment();
        // HomeFragment receives the city id under lid.
        Bundle args = new Bundle();
        args.putInt("lid", cid);
        fragment.setArguments(args);
        FragmentsManager.getInstance().setContentFragment(fragment, true);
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
