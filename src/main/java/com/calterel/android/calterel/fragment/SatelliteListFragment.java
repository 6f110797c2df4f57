/*
 * images acts as a cache: it is null until the first reply and then stays in the instance, so
 * onStart asks the service only once and afterwards just rebuilds the rows. onCreateView sets up
 * the toolbar and the views. updateLayout turns the image titles into SimpleAdapter rows and
 * registers this fragment as the click handler. A tap passes the chosen MeteoImage, its index and
 * the satellite flag to MeteoImageDetailFragment.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.MeteoImage;
import com.calterel.android.calterel.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the satellite images by title (fetched once through WSManager); a row opens the image in
 * MeteoImageDetailFragment.
 */
public class SatelliteListFragment extends Fragment implements WSManager.WSManagerListener, AdapterView.OnItemClickListener {
    private ListView satelliteList;
    /**
     * Once a reply has filled this, a later onStart skips the service call and redraws from it.
     */
    private ArrayList<MeteoImage> images = null;
    private ProgressBar progressView;

    /**
     * images must be non-null here. Only onResponse and onStart call this, and onStart does so
     * only when images is already filled.
     */
    private void updateLayout() {
        // A reply can arrive after the fragment has left its activity. Nothing is drawn then, but
        // images stays stored for the next onStart.
        if (getActivity() == null)
            return;

        progressView.setVisibility(View.GONE);

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (MeteoImage image : images) {
            Map<String, Object> datum = new HashMap<String, Object>();
            datum.put("name", image.getTitolo());
            data.add(datum);
        }
        satelliteList.setAdapter(new SimpleAdapter(getActivity(), data, R.layout.simple_list_item_radar,
                new String[]{"name"}, new int[]{R.id.item_title}));
        // The listener is set here instead of in onCreateView, so taps are handled only once rows
        // exist and images is filled.
        satelliteList.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "satellite.home");

        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        // Phones get the grey menu icon, while tablets keep the toolbar's default icon.
        if (!getContext().getResources().getBoolean(R.bool.isTablet)) {
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
        }
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_satellite));
        View view = inflater.inflate(R.layout.fragment_radar, container, false);
        progressView = (ProgressBar) view.findViewById(R.id.progress_view);
        satelliteList = (ListView) view.findViewById(R.id.radar_list);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start asks the service, and later starts reuse the stored images without a new
        // request.
        if (images == null) {
            new WSManager(getActivity(), this).getSatellite();
        } else {
            updateLayout();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onWSResponse(Object response) {
        // Stored before updateLayout checks for the activity, so a late reply is still cached.
        images = (ArrayList<MeteoImage>) response;
        updateLayout();
    }

    @Override
    public void onWSError(Exception error) {
        if (getActivity() == null)
            return;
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
        Fragment fragment = new MeteoImageDetailFragment();
        Bundle args = new Bundle();
        // i is both the row position and the index into images, because the rows were built in the
        // same order.
        args.putSerializable("meteo_image", images.get(i));
        args.putInt("position", i);
        args.putBoolean("from_satellite", true);
        fragment.setArguments(args);
        FragmentsManager.getInstance().setContentFragment(fragment);
    }
}
