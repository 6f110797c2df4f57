/*
 * Lists recently viewed locations, which are kept as a Gson-encoded JSON array under the
 * "Chronology" key of the default shared preferences. onCreate decodes that list once into
 * locations, and the view binds it to a ChronologyAdapter. A tap opens a detail fragment chosen by
 * the entry's numeric type. A long press or the trash action rewrites the stored JSON, then
 * rebinds a new adapter and shows the empty-state text. The in-memory list and the stored
 * preference must be updated together, because the view reads only the former and onCreate only
 * the latter.
 */
package com.calterel.android.calterel.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.ChronologyAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.LocationChronology;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChronologyFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Null when nothing is stored or after clearing all, because Gson returns null for the empty
     * string written by the clear action.
     */
    private ArrayList<LocationChronology> locations = null;
    private ListView locationsList = null;
    private TextView noChronologyTV = null;

    /**
     * Costruttore.
     */
    public ChronologyFragment() { }

    /**
     * Lifecycle: On Create.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decoded once per fragment creation; later edits update both the preference and this
        // field.
        SharedPreferences chronology = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<LocationChronology>>(){}.getType();
        locations = gson.fromJson(chronology.getString("Chronology", ""), type);
    }

    /**
     * CreateOptions menu.
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chronology_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Lifecycle: On CreateView.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Toolbar changes match those of the other detail screens: fake background shown, drawer
        // indicator off and a back icon.
        setHasOptionsMenu(true);
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
        View view = inflater.inflate(R.layout.fragment_chronology, container, false);
        noChronologyTV = (TextView) view.findViewById(R.id.no_chronology_tv);
        locationsList = (ListView) view.findViewById(R.id.locations_list);
        locationsList.setAdapter(new ChronologyAdapter(getActivity(), locations));
        locationsList.setOnItemClickListener(this);
        locationsList.setOnItemLongClickListener(this);
        // Only the empty-state text is made visible here; the list view stays visible behind it.
        if(locations == null || (locations != null && locations.isEmpty())) noChronologyTV.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * OnItemClick: open detail page of the cronology item.
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The size check guards against positions past the current list after entries have been
        // removed.
        if(locations == null) return;

        if(locations.size() > position) {
            LocationChronology lc = locations.get(position);
            // Both lid and type are stored as strings; Integer.parseInt throws
            // NumberFormatException on non-numeric values.
            int lid = Integer.parseInt(lc.getLid());
            int type = Integer.parseInt(lc.getType());
            // Type 0 opens the home forecast, types 1 to 4 open SeaSnowFragment with the type
            // passed on, and type 5 opens a highway forecast; any other type does nothing.
            if(type == 0) {
                HomeFragment fragment = new HomeFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("lid", lid);
                fragment.setArguments(bundle);
                FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
                FragmentsManager.getInstance().setContentFragment(fragment, true);
            } else if(type == 1 || type == 2 || type == 3 || type == 4) {
                SeaSnowFragment fragment = new SeaSnowFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("lid", lid);
                bundle.putInt("type", type);
                fragment.setArguments(bundle);
                FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
                FragmentsManager.getInstance().setContentFragment(fragment, true);
            } else if(type == 5) {
                // Highway entries are stored by id only, so the full highway map is looked up
                // among the database rows by comparing its "id" with lid. If no row matches,
                // nothing opens.
                List<Map<String,String>> highways = DBUtils.getHighways(getActivity());
                for(Map<String,String> highway : highways) {
                    if(Integer.valueOf(highway.get("id")) == lid) {
                        HighwayForecastFragment fragment = new HighwayForecastFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("highway", (Serializable) highway);
                        fragment.setArguments(bundle);
                        FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
                        FragmentsManager.getInstance().setContentFragment(fragment, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * OnItemLongClick: show Alert for delete selected item.
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        if(locations == null) return true;

        if(locations.size() > position) {
            LocationChronology lc = locations.get(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.attention));
            builder.setMessage(getString(R.string.delete_single_chronology_alert));
            builder.setNeutralButton(getString(R.string.no), null);
            builder.setPositiveButton(getString(R.string.yes), (DialogInterface dialog, int which) -> {
                SharedPreferences chronology = PreferenceManager.getDefaultSharedPreferences(getContext());
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<LocationChronology>>(){}.getType();
                // The stored JSON is read again instead of using locations, and every entry whose
                // type and lid match case-insensitively is dropped, including duplicates. Example:
                // two stored entries with type "1" and lid "42" are both removed by one delete.
                List<LocationChronology> lc_list = gson.fromJson(chronology.getString("Chronology", ""), type);
                ArrayList<LocationChronology> mylc = new ArrayList<>();
                for(LocationChronology _lc : lc_list) {
                    if(_lc.getType().equalsIgnoreCase(lc.getType()) && _lc.getLid().equalsIgnoreCase(lc.getLid())) continue;
                    mylc.add(_lc);
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

                editor.putString("Chronology", gson.toJson(mylc));
                editor.apply();
                locations = mylc;
                // A new adapter is bound because the removal built a new list rather than changing
                // the old one.
                locationsList.setAdapter(new ChronologyAdapter(getActivity(), locations));

                if(locations == null || (locations != null && locations.isEmpty())) {
                    noChronologyTV.setVisibility(View.VISIBLE);
                }
            });
            builder.create().show();
        }

        return true;
    }

    /**
     * OptionItem: Delete All CronologyItem.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action is ignored while locations is null, so it does nothing when the history is
        // already empty.
        if (item.getItemId() == R.id.chronology_trash && locations != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.attention));
            builder.setMessage(getString(R.string.delete_chronology_alert));
            builder.setNeutralButton(getString(R.string.no), null);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // An empty string, not an empty JSON array, is stored, which is why the next
                    // onCreate decodes it to null.
                    editor.putString("Chronology", "");
                    editor.apply();
                    locations = null;
                    if(locationsList != null) {
                        locationsList.setAdapter(new ChronologyAdapter(getActivity(), locations));
                        // Unlike deleting a single entry, clearing all hides the list view itself.
                        locationsList.setVisibility(View.GONE);
                    }
                    if(noChronologyTV != null) {
                        noChronologyTV.setVisibility(View.VISIBLE);
                    }
                }
            });
            builder.create().show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * OnResume: set Title.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The title is set on each resume, so it comes back after returning from a detail screen.
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_chronology));
    }

}
