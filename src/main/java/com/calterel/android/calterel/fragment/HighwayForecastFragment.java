/*
 * Lists the forecast sections of one highway and lets the user open a section, refresh, mark the
 * highway as a favourite or search. The "highway" argument map supplies "id", "type" and "sigla".
 * onStart requests the forecast by id and type while meteoInfo is still null. onWSResponse stores
 * the result, shares it through FragmentsManager.setCurrentMeteoInfo and calls updateLayout, which
 * fills the header and the section list. Pull to refresh hides the list and asks again. The
 * response and error handlers then check the refresh spinner to tell a refresh apart from the
 * first load, which shows the progress bar instead.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.HighwayTrattiAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.ActionButton;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.AutoResizeTextView;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;

import java.util.HashMap;

public class HighwayForecastFragment extends Fragment implements WSManager.WSManagerListener, AdapterView.OnItemClickListener {

    /**
     * Stays null until a response arrives; onStart fetches only while it is null and otherwise
     * redraws.
     */
    private Meteo meteoInfo = null;
    private ProgressBar progressView;
    private View contentContainer;
    private TextView headerLocation;
    private ListView trattiList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The argument map; its "id" and "type" must parse as ints wherever they are read.
     */
    private HashMap<String, String> highway;

    public HighwayForecastFragment() {
    }

    /**
     * Which loading indicator is active shows whether this is the first load or a pull to refresh,
     * and each one is cleared in its own way.
     */
    private void updateLayout() {
        if (getActivity() == null) {
            return;
        }

        if (!refreshLayout.isRefreshing()) {
            progressView.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            // A refresh hid the list in the refresh listener, so the list is shown again here.
            refreshLayout.setRefreshing(false);
            trattiList.setVisibility(View.VISIBLE);
        }

        //Fill header with location name
        this.headerLocation.setText(this.meteoInfo.getLocalita().get("nome"));

        // A new adapter is built on every draw, and its positions match the getTratto() index that
        // onItemClick passes on.
        HighwayTrattiAdapter adapter = new HighwayTrattiAdapter(this.getActivity(), this.meteoInfo.getTratto());
        trattiList.setAdapter(adapter);
        trattiList.setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_alternative_actions, menu);

        // The title is blanked because the header label already shows the location name.
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("");

        /* build the star icon for add to favourites */
        ActionButton actionFav = (ActionButton) menu.findItem(R.id.action_favourite).getActionView();
        actionFav.setMenuData(menu, R.id.action_favourite);

        // The star icon shows whether the pair (id, type) is stored as a favourite.
        int lid = Integer.parseInt(highway.get("id"));
        int type = Integer.parseInt(highway.get("type"));
        if (DBUtils.isFavourites(getActivity(), lid, type)) {
            actionFav.setIcon(R.drawable.header_fav_icon_new_menu);
        } else {
            actionFav.setIcon(R.drawable.header_fav_icon_new);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.GONE);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);

        // The colour is set while the background is hidden, so it shows once onDestroyView makes
        // the background visible again.
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setBackgroundColor(Color.parseColor("#78757d"));

        final Toolbar toolbar = FragmentsManager.getInstance().getMainActivity().getToolbar();
        // Posted to the toolbar, so it runs on the UI thread after the work already queued there;
        // on phones it shows the menu icon and the drawer indicator.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                if (!getContext().getResources().getBoolean(R.bool.isTablet)) {
                    toolbar.setNavigationIcon(R.drawable.header_menu_icon);
                    toolbar.setNavigationContentDescription("Menu");

                    FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
                }
            }
        });

        // The back button appears only when the caller asks for it, for example
        // HighwayDetailForecastFragment's toll taps.
        if (getArguments() != null && getArguments().getBoolean("backButtonShow", false)) {
            FragmentsManager.getInstance().getMainActivity().showBackButton();
        }

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "strada.home");

        View view = inflater.inflate(R.layout.fragment_highway, container, false);

        // The cast is unchecked, so the argument must be a HashMap of strings.
        this.highway = (HashMap<String, String>) this.getArguments().getSerializable("highway");

        /*Bind the view*/
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The refresh asks again with the same id and type, and the answer comes back through the
        // same callbacks while isRefreshing() is true.
        refreshLayout.setOnRefreshListener(() -> {
            trattiList.setVisibility(View.GONE);

            int id = Integer.parseInt(highway.get("id"));
            int type = Integer.parseInt(highway.get("type"));

            WSManager wsm = new WSManager(getActivity(), this);
            wsm.getForecast(id, type);
        });
        progressView = (ProgressBar) view.findViewById(R.id.home_progress);
        contentContainer = view.findViewById(R.id.home_content_container);
        headerLocation = (TextView) view.findViewById(R.id.home_header_location_label);
        trattiList = (ListView) view.findViewById(R.id.home_days_list);

        ((AutoResizeTextView) view.findViewById(R.id.highway_header_code)).setText(highway.get("sigla"));
        ((TextView) view.findViewById(R.id.highway_subtitle_code)).setText(getString(R.string.highway_subtitle) + " " + highway.get("sigla"));

        if (VariantUtils.isLightVersion() && ThemeUtils.isDarkModeOn(getContext())) {
            // light variant in dark mode uses its own header background
            view.findViewById(R.id.home_header).setBackgroundResource(R.drawable.light_header_background);
        }

        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);

        // Restores the header colour and, on phones, the grey menu icon that other screens expect.
        ThemeUtils.setHeaderBackgroundColor(getActivity());

        if (!this.getContext().getResources().getBoolean(R.bool.isTablet)) {
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
        }

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setAlpha(1.0f);
    }

    /**
     * The detail screen gets the whole highway forecast and picks the section with
     * getTratto().get(position) itself.
     */
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        //Load tratto details
        Fragment newContent = new HighwayDetailForecastFragment();
        Bundle args = new Bundle();
        args.putSerializable("meteo_info", meteoInfo);
        args.putInt("selected_index", position);
        // The highway code travels on so the detail header can show it.
        args.putString("highway_code", this.highway.get("sigla"));
        newContent.setArguments(args);
        FragmentsManager.getInstance().setContentFragment(newContent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_favourite: {
                int lid = Integer.parseInt(highway.get("id"));
                int type = Integer.parseInt(highway.get("type"));
                // Not yet a favourite: the highway is added, and only if that succeeds are the
                // favourites saved, an "add_favorite" event sent and the star filled. If it is
                // already a favourite, the menu fragment shows the favourites list instead.
                if (!DBUtils.isFavourites(getActivity(), lid, type)) {
                    if (DBUtils.putFavourites(lid, getActivity(), false, type)) {

                        MainActivity activity = (MainActivity) getActivity();

                        MainActivity.saveFavourites();

                        PushManager.sendEvent(getActivity(), "add_favorite");

                        //Change icon
                        ActionButton ab = (ActionButton) item.getActionView();
                        ab.setIcon(R.drawable.header_fav_icon_new_menu);
                    }

                } else {
                    MenuFragment mS = FragmentsManager.getInstance().getActualMenuFragment();
                    if (mS != null) {
                        mS.showFavouritesList();
                    }
                }
                break;
            }
            case R.id.action_search: {
                ((MainActivity) getActivity()).toggleSearchViewWidget();
                break;
            }
        }
        // Every handled item still reaches the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The main activity can already be gone when pausing, so the back button and search button
        // are reset only while it exists.
        if (FragmentsManager.getInstance().getMainActivity() != null) {
            FragmentsManager.getInstance().getMainActivity().hideBackButton();
            FragmentsManager.getInstance().getMainActivity().updateSearchButtonVisibility(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Display search view
        ((MainActivity) getActivity()).updateSearchButtonVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetches only on the first start; a cached forecast is simply redrawn.
        if (meteoInfo == null) {
            int lid = Integer.parseInt(highway.get("id"));
            int type = Integer.parseInt(highway.get("type"));

            WSManager wsm = new WSManager(getActivity(), this);
            wsm.getForecast(lid, type);
        } else {
            updateLayout();
        }

    }

    @Override
    public void onWSConnectionError() {
        if (getActivity() == null) {
            return;
        }

        // Same indicator rule as updateLayout: stop whichever loading state is active before
        // showing the error.
        if (!refreshLayout.isRefreshing()) {
            progressView.setVisibility(View.GONE);
        } else {
            refreshLayout.setRefreshing(false);
            trattiList.setVisibility(View.VISIBLE);
        }

        ((MainActivity) getActivity()).showConnectionError();
    }

    @Override
    public void onWSError(Exception e) {
        if (getActivity() == null) {
            return;
        }

        if (!refreshLayout.isRefreshing()) {
            progressView.setVisibility(View.GONE);
        } else {
            refreshLayout.setRefreshing(false);
            trattiList.setVisibility(View.VISIBLE);
        }

        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();

    }

    @Override
    public void onWSResponse(Object response) {
        this.meteoInfo = (Meteo) response;
        // The forecast is shared through FragmentsManager before drawing, so other screens can
        // read the current one.
        FragmentsManager.getInstance().setCurrentMeteoInfo(this.meteoInfo);

        updateLayout();
    }
}
