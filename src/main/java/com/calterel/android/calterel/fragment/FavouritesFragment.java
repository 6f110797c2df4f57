/*
 * Loads the favourites from the database and shows them at once with empty weather. It then asks
 * WSManager for the situations of the city favourites only (type "0"), and when the answer arrives
 * it rebuilds the row data in favourite order. The click handlers and the callbacks share the
 * favourites list and the adapter, so their positions must stay aligned, and bindList rebuilds
 * both after a deletion. In widget-configuration mode the title is not set, long taps are off, and
 * a tap is passed back to the host activity.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.FavouritesAdapter;
import com.calterel.android.calterel.fragment.search.FavouriteSearchListActivity;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.Meteo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The favourite places with their current weather (one situations request for the cities). A tap
 * opens the place's forecast, or hands the place back to FavouriteSearchListActivity in
 * widget-configuration mode ("from_widget_config"); a long tap deletes a favourite, except the last.
 */
public class FavouritesFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, WSManager.WSManagerListener {

    /**
     * Sets the row order; click positions index into this list.
     */
    private List<Map<String, String>> favourites;
    private FavouritesAdapter adapter;
    private ListView favouritesList;
    private ProgressBar progressView;
    private TextView emptyView;
    /**
     * Read from the arguments each time the view is made; when true, taps cast the host to
     * FavouriteSearchListActivity.
     */
    private boolean fromWidgetConfig = false;

    public FavouritesFragment() {
        super();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            fromWidgetConfig = getArguments().getBoolean("from_widget_config", false);
        }
        if (!fromWidgetConfig && FragmentsManager.getInstance() != null) {
            FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.favourite_title));
        }
        View view = inflater.inflate(R.layout.g_fragment_list, container, false);
        favouritesList = view.findViewById(R.id.g_list);
        progressView = view.findViewById(R.id.g_progress);
        emptyView = view.findViewById(R.id.g_empty);
        favouritesList.setOnItemClickListener(this);
        if (!fromWidgetConfig) {
            favouritesList.setOnItemLongClickListener(this);
        }
        bindList();
        return view;
    }

    private void bindList() {
        favourites = DBUtils.getFavourites(getActivity(), false);
        adapter = new FavouritesAdapter(getActivity(), favourites, !fromWidgetConfig);
        favouritesList.setAdapter(adapter);
        emptyView.setText(R.string.favourites_notfound);
        emptyView.setVisibility(favourites.isEmpty() ? View.VISIBLE : View.GONE);

        List<Integer> lids = new ArrayList<>();
        // One empty Meteo per favourite keeps the weather list as long as the favourites, so every
        // row can be drawn before any answer.
        ArrayList<Meteo> placeholders = new ArrayList<>();
        for (Map<String, String> favourite : favourites) {
            placeholders.add(new Meteo());
            // Only favourites of type "0" are requested; other types keep their empty placeholder.
            if ("0".equals(favourite.get("type"))) {
                lids.add(Integer.parseInt(favourite.get("id")));
            }
        }
        adapter.setMeteoArrayList(placeholders);
        // With no city favourites no request is made and the progress view is not shown here.
        if (!lids.isEmpty()) {
            progressView.setVisibility(View.VISIBLE);
            // The answer comes back through onWSResponse, onWSError or onWSConnectionError.
            new WSManager(getActivity(), this).getSituations(lids, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, String> favourite = favourites.get(position);
        int lid = Integer.parseInt(favourite.get("id"));
        int type = Integer.parseInt(favourite.get("type"));
        // In widget mode a tap only reports the place, its id and type to the activity; no screen
        // opens here.
        if (fromWidgetConfig) {
            ((FavouriteSearchListActivity) getActivity()).setSelectedLocation(favourite.get("citta"), lid, type);
            return;
        }
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        // Type 0 opens the city forecast, types 1 to 4 open SeaSnowFragment with the type, and any
        // other type is looked up as a highway by its id.
        if (type == 0) {
            fragment = new HomeFragment();
            bundle.putInt("lid", lid);
        } else if (type >= 1 && type <= 4) {
            fragment = new SeaSnowFragment();
            bundle.putInt("lid", lid);
            bundle.putInt("type", type);
        } else {
            // If no highway has this id, fragment stays null and the tap does nothing.
            for (Map<String, String> highway : DBUtils.getHighways(getActivity())) {
                if (Integer.parseInt(highway.get("id")) == lid) {
                    fragment = new HighwayForecastFragment();
                    bundle.putSerializable("highway", (Serializable) highway);
                    break;
                }
            }
        }
        if (fragment != null) {
            fragment.setArguments(bundle);
            FragmentsManager.getInstance().setContentFragment(fragment, true);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // The last favourite can't be removed; the dialog only says so.
        if (favourites.size() <= 1) {
            adb.setTitle(R.string.meteo_alert_dialog_title);
            adb.setMessage(R.string.can_not_delete_the_only_favourite_present);
            adb.setPositiveButton(R.string.ok, null);
        } else {
            adb.setTitle(R.string.attention);
            adb.setMessage(R.string.delete_single_favourite_alert);
            adb.setNeutralButton(R.string.no, null);
            adb.setPositiveButton(R.string.yes, (dialog, which) -> {
                // Deletes by the favourite's id, saves the favourites through MainActivity, then
                // rebuilds the list and adapter so positions match the database again.
                DBUtils.delFavourites(favourites.get(position).get("id"), getActivity());
                MainActivity.saveFavourites();
                bindList();
            });
        }
        adb.show();
        return true;
    }

    /**
     * The answer holds the situations of the favourite cities; each goes to the row of its place.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onWSResponse(Object response) {
        // The answer may arrive after the fragment has lost its activity or view; then nothing is
        // touched.
        if (getActivity() == null || getView() == null) return;
        progressView.setVisibility(View.GONE);
        // An answer of any other type leaves the placeholders in place.
        if (!(response instanceof ArrayList)) return;
        ArrayList<Meteo> situations = (ArrayList<Meteo>) response;
        ArrayList<Meteo> rows = new ArrayList<>();
        for (Map<String, String> favourite : favourites) {
            // A favourite with no matching situation keeps an empty Meteo, so rows and favourites
            // stay the same length.
            Meteo row = new Meteo();
            for (Meteo situation : situations) {
                // A match needs both the id and the type to equal the situation's lid and type; if
                // several match, the last one wins.
                if (situation.getLocalita() != null && favourite.get("id").equals(situation.getLocalita().get("lid"))
                        && favourite.get("type").equals(situation.getLocalita().get("type"))) {
                    row = situation;
                }
            }
            rows.add(row);
        }
        adapter.setMeteoArrayList(rows);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWSError(Exception e) {
        if (getActivity() == null || getView() == null) return;
        // On failure the rows keep their empty weather; only the progress view is hidden.
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onWSConnectionError() {
        if (getActivity() == null || getView() == null) return;
        progressView.setVisibility(View.GONE);
    }
}
