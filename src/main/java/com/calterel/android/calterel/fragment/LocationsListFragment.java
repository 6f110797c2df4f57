/*
 * Lists weather locations near the device and opens the forecast screen for a tapped one. On the
 * first resume with a LocationManager available, it checks approximate-location permission, starts
 * location updates and polls for a fix on a Timer. A fix triggers a WSManager request, and
 * onWSResponse stores the returned rows, may prepend a "current position" row and binds them
 * through a SimpleAdapter. onItemClick routes on each row's "type" field to HomeFragment,
 * SeaSnowFragment or HighwayForecastFragment. onPause stops polling and location updates, and the
 * refresh action runs the check again.
 */
package com.calterel.android.calterel.fragment;

import android.content.Context;
import android.location.Address;
import android.location.Location;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.MeteoLocation;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.LocationPermissionHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("DataFlowIssue")
public class LocationsListFragment extends Fragment implements WSManager.WSManagerListener, AdapterView.OnItemClickListener {
    private ProgressBar progressView;
    private ListView locationsList;

    /**Locations shown in the list*/
    private List<Map<String, String>> locations = null;

    /**Timer to handle user location updates*/
    private Timer locationRetryTimer;
    /**
     * Counts empty polls in the current fetch and is reset on each fetch; polling gives up at 10,
     * which is about 4.5 s after start because the first poll runs immediately and the rest follow
     * every 500 ms.
     */
    private int locationRetryCount = 0;

    /**
     * Makes the automatic location check run only on the first onResume of this instance; later
     * resumes only rebind the list.
     */
    private boolean autoLocationCheckDone = false;

    /**
     * Launches permission request popup
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
                // The helper decides from the result map whether approximate location was granted;
                // on refusal the spinner shown by performLocationCheck's caller is hidden.
                if (LocationPermissionHelper.onApproximateResult(getActivity(), isGranted))
                    fetchCurrentLocationWeather();
                else
                    progressView.setVisibility(View.GONE);
            });

    /**
     * Starts location updates and polls getCurrentLocation every 500 ms off the UI thread until a
     * fix arrives or 10 polls fail; a fix leads to onWSResponse or an error callback.
     */
    private void fetchCurrentLocationWeather() {
        if (LocationManager.getInstance() == null) return;

        // Cancels any earlier timer and update session first, so only one polling timer is live at
        // a time.
        stopLocationFetch();

        LocationManager.getInstance().startLocationUpdates();

        progressView.setVisibility(View.VISIBLE);
        locationRetryCount = 0;

        // The task cancels this captured local timer rather than the field, because
        // stopLocationFetch may have nulled or replaced the field meanwhile.
        final Timer timer = new Timer();
        locationRetryTimer = timer;
        locationRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so view and network work is posted to the
                // UI thread.
                Location cLocation = LocationManager.getInstance().getCurrentLocation();
                if (cLocation != null) {
                    //Stop timer and make final call
                    timer.cancel();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // A new WSManager per request, with this fragment as the listener for
                            // onWSResponse and the error callbacks.
                            WSManager ws = new WSManager(getActivity(), LocationsListFragment.this);
                            ws.getLocations(cLocation.getLatitude(), cLocation.getLongitude(), false);
                        });
                    }
                } else {
                    locationRetryCount++;
                    if (locationRetryCount >= 10) {
                        timer.cancel();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressView.setVisibility(View.GONE));
                        }
                    }
                }
            }
        }, 0, 500);
    }

    /**
     * The helper returns true when permission is already held; otherwise it launches the
     * permission request or a prompt, and the launcher callback continues the flow.
     */
    private void performLocationCheck() {
        if (LocationManager.getInstance() == null) return;

        Context ctx = getContext();
        if (!LocationPermissionHelper.requestApproximateLocationOrPrompt(ctx, locationPermissionLauncher,
                () -> progressView.setVisibility(View.GONE)))
            return;

        fetchCurrentLocationWeather();
    }

    private void showLocationError(Context ctx) {
        Toast.makeText(ctx, R.string.no_location_found, Toast.LENGTH_LONG).show();
    }

    /**
     * Can be called repeatedly: the timer field is nulled after cancelling, and location updates
     * are stopped whenever a LocationManager exists.
     */
    private void stopLocationFetch() {
        if (this.locationRetryTimer != null) {
            this.locationRetryTimer.cancel();
            this.locationRetryTimer = null;
        }
        if (LocationManager.getInstance() != null)
            LocationManager.getInstance().stopLocationUpdates();
    }

    /**
     * Rebinds the whole list from locations; each row's "typesymbol", "nome" and "provincia"
     * values fill the icon, title and subtitle views.
     */
    private void updateLayout() {
        if (getActivity() == null) return;

        // Update UI
        progressView.setVisibility(View.GONE);

        // Create an adapter as a list adapter to the model
        SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), locations, R.layout.location_item_row,
                new String[] {"typesymbol", "nome", "provincia"},
                new int[] {R.id.location_item_icon, R.id.location_item_title, R.id.location_item_subtitle});
        locationsList.setAdapter(listAdapter);
        locationsList.setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.locations_list_actions, menu);
        // Sets the action bar title to the position menu label while this fragment's menu is
        // shown.
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_position));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "posizione");
        setHasOptionsMenu(true);

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_locations, container, false);

        progressView = v.findViewById(R.id.progress_view);
        locationsList = v.findViewById(R.id.locations_list);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row values are all strings, so "id" and "type" are parsed here; both keys must hold
        // integers.
        Map<String, String> loc = locations.get(position);
        int locId = Integer.parseInt(loc.get("id"));
        int locType = Integer.parseInt(loc.get("type"));

        // Types 1 to 4 share SeaSnowFragment and receive the type; any type outside 0 to 5 does
        // nothing.
        switch (locType) {
            case 0:
                HomeFragment detailsFragment = new HomeFragment();
                Bundle args = new Bundle();
                args.putInt("lid", locId);						// Requested location ID
                // Only the row prepended in onWSResponse has this key, and its geocoded name is
                // passed on as the custom position label.
                if (loc.containsKey("current_location"))		// Detect if current position has been selected
                    args.putString("custom_user_position", loc.get("nome"));
                detailsFragment.setArguments(args);
                FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
                FragmentsManager.getInstance().setContentFragment(detailsFragment, true);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                SeaSnowFragment weeklyFragment = new SeaSnowFragment();
                Bundle seaArgs = new Bundle();
                seaArgs.putInt("lid", locId);
                seaArgs.putInt("type", locType);
                weeklyFragment.setArguments(seaArgs);
                FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
                FragmentsManager.getInstance().setContentFragment(weeklyFragment, true);
                break;
            case 5:
                // Looks the highway up by id in the local database; the inner break leaves only
                // the loop, and if no entry matches, nothing opens.
                List<Map<String, String>> highways = DBUtils.getHighways(getActivity());

                for (Map<String, String> item : highways) {
                    // Comparing Integer with int unboxes the value, so this is a numeric
                    // comparison rather than a reference comparison.
                    if (Integer.valueOf(item.get("id")) == locId) {
                        Fragment highwayFragment = new HighwayForecastFragment();
                        Bundle highwayArgs = new Bundle();
                        highwayArgs.putSerializable("highway", (Serializable) item);
                        highwayFragment.setArguments(highwayArgs);
                        FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
                        FragmentsManager.getInstance().setContentFragment(highwayFragment, true);
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_refresh) {
            // Refresh reruns the permission check and fetch; it is ignored when no LocationManager
            // exists.
            if (LocationManager.getInstance() != null)
                performLocationCheck();
        } else if (itemId == R.id.action_search) {
            ((MainActivity) getActivity()).toggleSearchViewWidget();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling and location updates so no timer or GPS session keeps running while
        // paused.
        stopLocationFetch();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (LocationManager.getInstance() != null) {
            if (!autoLocationCheckDone) {
                autoLocationCheckDone = true;
                performLocationCheck();
            }
        }

        // The view is recreated on return, so rows already loaded by an earlier response are bound
        // again without a new request.
        if (locations != null)
            updateLayout();
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity) getActivity()).getTabBarView().setLocationSelected();
    }

    @Override
    public void onWSConnectionError() {
        if (getActivity() == null) return;

        progressView.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showConnectionError();
    }

    @Override
    public void onWSError(Exception e) {
        if (getActivity() == null) return;

        progressView.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWSResponse(Object response) {
        // Skips responses that arrive after the fragment has detached.
        if (getContext() == null) return;

        locations = ((MeteoLocation) response).getLocations();

        // Insert current location pin if location data is available
        Address a = LocationManager.getInstance().getCurrentAddressFromLocation(getContext());
        // The extra row copies the first result's fields, including "id" and "type", so tapping it
        // opens the same forecast as that result; for example, sub-locality "Centro" and locality
        // "Milano" display as "Centro - Milano".
        if (a != null && !locations.isEmpty()) {
            String city = a.getLocality();

            // Append "Zona" if available
            if (a.getSubLocality() != null)
                city = a.getSubLocality() + " - " + a.getLocality();

            Map<String, String> item = new HashMap<>();
            item.putAll(locations.get(0));
            item.put("nome", city);
            // SimpleAdapter treats a numeric string bound to an ImageView as a drawable resource
            // id.
            item.put("typesymbol", String.valueOf(R.drawable.icon_position_blue_small));
            item.put("provincia", getString(R.string.current_position));
            item.put("current_location", "1");
            locations.add(0, item);
        }

        updateLayout();
    }
}
