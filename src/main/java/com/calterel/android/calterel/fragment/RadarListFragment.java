/*
 * Lists radar images by title, fetched with WSManager.getRadar, and opens MeteoImageDetailFragment
 * for the tapped one. onStart requests the data only while images is null; the response is kept in
 * that field, so coming back to the fragment rebuilds the list from memory without a new request.
 * The WSManager callbacks hide the progress bar and then fill the list, show a parse-error toast
 * or let MainActivity show a connection error. setShowWithBackButton switches the toolbar to
 * back-arrow mode and leaves out the options menu, and it has to be called before the view is
 * created.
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
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.MeteoImage;
import com.calterel.android.calterel.utils.ActionButton;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.VariantUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadarListFragment extends Fragment implements WSManager.WSManagerListener, AdapterView.OnItemClickListener {
    private ListView radarList;
    /**
     * Null means not loaded yet; it is set only in onWSResponse and then reused by later onStart
     * calls.
     */
    private ArrayList<MeteoImage> images = null;
    private ProgressBar progressView;
    /**
     * Read only in onCreateView, so changing it after the view exists has no effect until the view
     * is recreated.
     */
    private boolean showWithBackButton=false;

    private void updateLayout() {
        // Web service callbacks can arrive after the fragment is detached, when getActivity is
        // null and no adapter can be built.
        if (getActivity() == null)
            return;

        progressView.setVisibility(View.GONE);

        // Each image becomes a one-entry map under "name", bound by SimpleAdapter to item_title;
        // rows keep the order of images, so row i in onItemClick is images.get(i).
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (MeteoImage image : images) {
            Map<String, Object> datum = new HashMap<String, Object>();
            datum.put("name", image.getTitolo());
            data.add(datum);
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.simple_list_item_radar,
                new String[]{"name"},
                new int[]{R.id.item_title});

        radarList.setAdapter(adapter);
        radarList.setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only outside the light version and only when remote config enables
        // the interactive map; otherwise it has no items and action_interactive_map never reaches
        // onOptionsItemSelected.
        if(!VariantUtils.isLightVersion() && FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarMap()) {
            inflater.inflate(R.menu.search_only_actions, menu);
            try {
                // If the item is missing or its action view is not an ActionButton, the exception
                // is swallowed and the menu is kept without setMenuData.
                ActionButton bt = (ActionButton) menu.findItem(R.id.action_interactive_map).getActionView();

                bt.setMenuData(menu, R.id.action_interactive_map);
            } catch(Exception e) {

            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "radar.home");

        // In back-button mode setHasOptionsMenu is never called, so onCreateOptionsMenu does not
        // run and the drawer indicator is turned off.
        if(!showWithBackButton) {
            setHasOptionsMenu(true);
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
            // On tablets the navigation icon is left as it is.
            if (!getContext().getResources().getBoolean(R.bool.isTablet)) {
                FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
            }
        } else {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
        }

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.radar_title));
        View view = inflater.inflate(R.layout.fragment_radar, container, false);
        progressView = (ProgressBar) view.findViewById(R.id.progress_view);
        radarList = (ListView) view.findViewById(R.id.radar_list);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first start issues the request with this fragment as listener; later starts with a
        // loaded list only rebind the adapter.
        if (images == null) {
            new WSManager(getActivity(), this).getRadar();
        } else {
            updateLayout();
        }
    }

    @Override
    public void onWSResponse(Object response) {
        // Unchecked cast: the radar request is expected to deliver an ArrayList of MeteoImage.
        images = (ArrayList<MeteoImage>) response;
        updateLayout();
    }

    @Override
    public void onWSError(Exception error) {
        if (getActivity() == null)
            return;

        // The progress bar is hidden before the toast so the spinner does not keep running after a
        // failed parse.
        progressView.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWSConnectionError() {
        if (getActivity() == null)
            return;

        progressView.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showConnectionError();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        MeteoImage selectedImage = images.get(i);
        Fragment fragment = new MeteoImageDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable("meteo_image", selectedImage);
        // i is the zero-based row index; "from_satellite" is not set, so the detail screen reports
        // "radar.immagine-" followed by i.
        args.putInt("position", i);
        fragment.setArguments(args);

        FragmentsManager.getInstance().setContentFragment(fragment, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_interactive_map) {
            // Opens the interactive radar map in place of this list.
            FragmentsManager.getInstance().setContentFragment(new RadarMapsNewFragment());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles back-button mode for the next onCreateView; it is read nowhere else.
     */
    public void setShowWithBackButton(boolean showWithBackButton) {
        this.showWithBackButton = showWithBackButton;
    }
}
