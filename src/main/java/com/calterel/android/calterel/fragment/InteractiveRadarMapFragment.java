/*
 * Shows an animated map overlay of radar, cloud or air-quality tile layers, with a seek bar and a
 * play/pause button to step through time frames. onCreateView reads the arguments to pick the
 * starting tile type and map position, wires the controls, and asks a remote endpoint whether
 * air-quality playback is allowed. onResume calls initOverlayMap, which creates and attaches the
 * child OverlayTileRadarMapFragment on the first call and only switches its tile type on later
 * calls. The child reports map readiness, timestamp lists, prefetch completion and animation state
 * through listeners, and those listeners update the seek bar label, the forecast marker and the
 * button icons. currentTileType is the shared state most methods branch on, and centering on the
 * user polls LocationManager on a Timer that onPause stops.
 */
package com.calterel.android.calterel.fragment;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.MapCrashGuard;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.RetrofitManager;
import com.calterel.android.calterel.model.radar.RadarMetadata;
import com.calterel.android.calterel.model.radar.RadarTileInfo;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.LocationPermissionHelper;
import com.calterel.android.calterel.views.InteractiveRadarMapSeekBarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements RadarMapsNewFragment.RadarFragmentActionListener so map-type, camera-position and
 * center-on-user requests are forwarded to the child overlay fragment.
 */
public class InteractiveRadarMapFragment extends Fragment implements RadarMapsNewFragment.RadarFragmentActionListener {

    /**
     * Argument keys written by newInstance; onCreateView treats the presence of LATITUDE as a
     * start from the external widget.
     */
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String LOCATION_NAME = "LOCATION_NAME";

    private ViewGroup progressBar;
    private InteractiveRadarMapSeekBarView seekBar;
    private ImageButton playPauseBtn;
    private ProgressBar playerLoader;
    private View playerContainer;
    private TextView airTypeButtonO3, airTypeButtonNO2, airTypeButtonSO2, airTypeButtonCO, airTypeButtonPM10, airTypeButtonPM25;
    private View airTypeChooserContainer;
    private View radarLegendContainer, airLegendContainer;

    /**
     * Filled only when the arguments contain LATITUDE, and read in onMapReady when there is no
     * saved map position.
     */
    private float latitudeFromWidget, longitudeFromWidget;
    private String locationNameFromWidget;

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is created; centering continues only when
     * LocationPermissionHelper.onApproximateResult returns true for the permission result.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (LocationPermissionHelper.onApproximateResult(getActivity(), result)) {
                    centerMapOnCurrentLocation();
                }
            });
    /**
     * Timer and attempt counter for centerMapOnCurrentLocation; the counter is reset on each new
     * centering request.
     */
    private Timer locationRetryTimer;
    private int locationRetryCount = 0;

    private boolean isStartFromExternalWidget = false;
    /**
     * When both flags are set, onMapReady prefers the saved map position over the widget
     * coordinates.
     */
    private boolean isStartWithMapPosition = false;

    private OverlayTileRadarMapFragment overlayTileRadarMapFragment;
    /**
     * Starts true and is overwritten by the availability check; a failed check leaves it true, and
     * false only hides the player for air-quality types.
     */
    private boolean canShowAirQualityPlayer;
    // 1 = radar, 8 = clouds, 9 = radar + clouds, 2..7 = air quality layers
    private int currentTileType = 1;
    /**
     * Read only when isStartWithMapPosition is true, to restore center, zoom and map type once the
     * map is ready.
     */
    private RadarMapsNewFragment.MapPosition startMapPosition;
    /**
     * Frame keys reported by the child through onTileLayerChanged and indexed by seek bar
     * progress; for types 1, 8 and 9 each entry is epoch seconds as text, otherwise a date in
     * yyyy-MM-dd-H form.
     */
    ArrayList<String> timestamps;
    /**
     * Stored in onMapReady; its timeline start index, when present, picks the first frame labelled
     * after a layer change.
     */
    private RadarMetadata radarMetadata;

    public static InteractiveRadarMapFragment newInstance(float latitude, float longitude, String locationName) {
        Bundle bundle = new Bundle();
        bundle.putFloat(LATITUDE, latitude);
        bundle.putFloat(LONGITUDE, longitude);
        bundle.putString(LOCATION_NAME, locationName);
        InteractiveRadarMapFragment fragment = new InteractiveRadarMapFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void changeMapType(int type) {
        if(type == 0) {
            overlayTileRadarMapFragment.setTypeNormalMap();
        }else if(type == 1){
            overlayTileRadarMapFragment.setTypeSatelliteMap();
        }else{
            overlayTileRadarMapFragment.setTypeTerrainMap();
        }
    }

    @Override
    public RadarMapsNewFragment.MapPosition getActualMapCameraPosition() {
        return overlayTileRadarMapFragment.getActualMapCenter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_interactive_radar_map, container, false);

        final Bundle args = getArguments();
        if(args != null){
            if(args.containsKey(LATITUDE)) {
                latitudeFromWidget = args.getFloat(LATITUDE);
                longitudeFromWidget = args.getFloat(LONGITUDE);
                locationNameFromWidget = args.getString(LOCATION_NAME);
                isStartFromExternalWidget = true;
            }

            // The flags are checked in priority order: air quality wins over clouds, clouds over
            // radar plus clouds, and with no flag set the type stays 1; air quality starts on type
            // 5, the same value the CO button selects.
            if(args.getInt("show_air_quality", 0) == 1){
                currentTileType = 5;
            }else if(args.getInt("show_clouds", 0) == 1){
                currentTileType = 8;
            }else if(args.getInt("show_radar_clouds", 0) == 1){
                currentTileType = 9;
            }

            if(args.containsKey("map_position")){
                startMapPosition = (RadarMapsNewFragment.MapPosition) args.getSerializable("map_position");
                isStartWithMapPosition = true;
            }
        }
        progressBar = view.findViewById(R.id.progressBar);
        // Stays visible until onMapReady, or the reuse branch of initOverlayMap, hides it.
        progressBar.setVisibility(View.VISIBLE);

        seekBar = view.findViewById(R.id.seekbar);
        // Draws the track as one piece under the thumb instead of leaving a gap around it.
        seekBar.setSplitTrack(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the animation runs, progress changes do not switch tiles; during playback
                // the label is updated through onPositionChange instead.
                if(overlayTileRadarMapFragment == null){
                    return;
                }
                if(overlayTileRadarMapFragment.isAnimationStarted()){
                    return;
                }
                overlayTileRadarMapFragment.changeTile(progress);
                setTimestampTextSeekbar(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(overlayTileRadarMapFragment == null){
                    return;
                }
                // Stopping playback on touch is what lets the following manual progress changes
                // pass the isAnimationStarted check and reach changeTile.
                overlayTileRadarMapFragment.stopAnimation();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        playPauseBtn = view.findViewById(R.id.playPauseButton);
        // Only toggles playback; the icon is swapped later by the onPlay and onPause callbacks.
        playPauseBtn.setOnClickListener(v -> {
            if(overlayTileRadarMapFragment == null){
                return;
            }
            if(overlayTileRadarMapFragment.isAnimationStarted()){
                overlayTileRadarMapFragment.stopAnimation();
            }else{
                overlayTileRadarMapFragment.startAnimation();
            }
        });

        playerLoader = view.findViewById(R.id.playerLoader);
        playerContainer = view.findViewById(R.id.playerContainer);

        airTypeButtonO3 = view.findViewById(R.id.air_quality_type_o3);
        // Html.fromHtml renders the digit as a smaller subscript in the formula; the CO and PM
        // buttons keep their layout text.
        airTypeButtonO3.setText(Html.fromHtml("O<sub><small>3</small></sub>"));
        airTypeButtonO3.setOnClickListener(v -> airQualityButtonTypeSelected(v));
        airTypeButtonNO2 = view.findViewById(R.id.air_quality_type_no2);
        airTypeButtonNO2.setText(Html.fromHtml("NO<sub><small>2</small></sub>"));
        airTypeButtonNO2.setOnClickListener(v -> airQualityButtonTypeSelected(v));
        airTypeButtonSO2 = view.findViewById(R.id.air_quality_type_so2);
        airTypeButtonSO2.setText(Html.fromHtml("SO<sub><small>2</small></sub>"));
        airTypeButtonSO2.setOnClickListener(v -> airQualityButtonTypeSelected(v));
        airTypeButtonCO = view.findViewById(R.id.air_quality_type_co);
        airTypeButtonCO.setOnClickListener(v -> airQualityButtonTypeSelected(v));
        airTypeButtonPM10 = view.findViewById(R.id.air_quality_type_pm10);
        airTypeButtonPM10.setOnClickListener(v -> airQualityButtonTypeSelected(v));
        airTypeButtonPM25 = view.findViewById(R.id.air_quality_type_pm25);
        airTypeButtonPM25.setOnClickListener(v -> airQualityButtonTypeSelected(v));

        airTypeChooserContainer = view.findViewById(R.id.air_quality_type_chooser);
        radarLegendContainer = view.findViewById(R.id.radar_legend_container);
        airLegendContainer = view.findViewById(R.id.air_quality_legend);

        // Types 1 and 8 have their own screen names, and every other type, 9 included, is reported
        // under the air-quality name.
        if(currentTileType == 1) {
            AnalyticsUtils.getInstance().sendScreenView(getActivity(), "radar.home");
        }else if(currentTileType == 8){
            AnalyticsUtils.getInstance().sendScreenView(getActivity(), "radar.clouds");
        }else{
            AnalyticsUtils.getInstance().sendScreenView(getActivity(), "air-quality.map");
        }

        // Reset so that after the view is recreated, the next initOverlayMap builds and attaches a
        // new child fragment instead of reusing one bound to the old view.
        overlayTileRadarMapFragment = null;

        canShowAirQualityPlayer = true;
        // check mappa interattiva
        String URL = FirebaseRemoteConfigManager.getInstance().getInteractiveAirQualityMapsCheckURL();
        RetrofitManager retrofitManager = new RetrofitManager();
        // Asynchronous check; on success, the player is hidden only while an air-quality type (2
        // to 7) is showing, and later switches are handled by initOverlayMap.
        retrofitManager.getAirQualityMapsAvailability(URL, new ApiCallback<Boolean>() {
            @Override
            public void success(Boolean result) {
                canShowAirQualityPlayer = result;
                if(!canShowAirQualityPlayer && (currentTileType != 1 && currentTileType != 8 && currentTileType != 9)){
                    playerContainer.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void failure(String errorMessage) {
            }

            @Override
            public void onComplete() {
            }
        });

        return view;
    }

    /**
     * Skips when no timestamps are known or progress is past the list, for example progress 5 with
     * only 5 entries.
     */
    private void setTimestampTextSeekbar(int progress){
        if(timestamps == null || progress >= timestamps.size()){
            return;
        }

        // Branches on the child's own tile type, not on currentTileType, so the format matches the
        // frames the child has loaded.
        if(overlayTileRadarMapFragment.getTileType() == 1 || overlayTileRadarMapFragment.getTileType() == 8 || overlayTileRadarMapFragment.getTileType() == 9){
            // Entries are epoch seconds and Date expects milliseconds, so a value of 90 becomes
            // 90000.
            Date d = new Date(Long.parseLong(timestamps.get(progress))*1000);

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ITALIAN);
            String timestampDateString = sdf.format(d);

            // The last argument is true for frames later than now, letting the seek bar mark
            // forecast frames differently.
            seekBar.setTimestampTxt(timestampDateString, progress, d.after(new Date()));
        }else{
            try{
                String currentTileTimestamp = timestamps.get(progress);

                // Air-quality keys carry an hour without minutes; they are reparsed and shown as
                // weekday, day and hour with minutes fixed at 00.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-H", Locale.ITALIAN);
                Date d = sdf.parse(currentTileTimestamp);

                SimpleDateFormat sdf2 = new SimpleDateFormat("EEE d HH:00", Locale.ITALIAN);
                String timestampDateString = sdf2.format(d);

                // An unparsable key is caught below and leaves the previous label in place.
                seekBar.setTimestampTxt(timestampDateString, progress);
            }catch (ParseException err){
            }
        }
    }

    /**
     * Resets all six buttons to the normal background and highlights the tapped one, so exactly
     * one appears selected.
     */
    private void airQualityButtonTypeSelected(View v){
        airTypeButtonO3.setBackgroundResource(R.drawable.air_quality_map_type_button_bg);
        airTypeButtonNO2.setBackgroundResource(R.drawable.air_quality_map_type_button_bg);
        airTypeButtonSO2.setBackgroundResource(R.drawable.air_quality_map_type_button_bg);
        airTypeButtonCO.setBackgroundResource(R.drawable.air_quality_map_type_button_bg);
        airTypeButtonPM10.setBackgroundResource(R.drawable.air_quality_map_type_button_bg);
        airTypeButtonPM25.setBackgroundResource(R.drawable.air_quality_map_type_button_bg);
        v.setBackgroundResource(R.drawable.air_quality_map_type_button_bg_selected);

        // O3, NO2, SO2, CO, PM10 and PM25 map to tile types 2 through 7 in that order.
        if(v == airTypeButtonO3){
            currentTileType = 2;
        }else if(v == airTypeButtonNO2){
            currentTileType = 3;
        }else if(v == airTypeButtonSO2){
            currentTileType = 4;
        }else if(v == airTypeButtonCO){
            currentTileType = 5;
        }else if(v == airTypeButtonPM10){
            currentTileType = 6;
        }else if(v == airTypeButtonPM25){
            currentTileType = 7;
        }

        // With the child already attached, this takes the reuse branch: it shows the loader and
        // calls changeTileType with the new type.
        initOverlayMap();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The drawer indicator is restored only if this fragment is still the current content, so
        // a newer fragment's toolbar state is left alone.
        if(FragmentsManager.getInstance().getActualContentFragment() == this) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        }

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle("");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the polling timer and location updates so no task keeps running while the fragment
        // is not visible.
        stopLocationFetch();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume creates the child fragment; later resumes reload the current tile type
        // in the existing child.
        initOverlayMap();
    }

    private void stopLocationFetch() {
        if (locationRetryTimer != null) {
            locationRetryTimer.cancel();
            locationRetryTimer = null;
        }
        if(LocationManager.getInstance() != null) {
            LocationManager.getInstance().stopLocationUpdates();
        }
    }

    @Override
    public void setMapCenterOnUserLocation() {
        if(LocationManager.getInstance() != null) {
            if (LocationPermissionHelper.requestApproximateLocationOrPrompt(getContext(), locationPermissionLauncher, null)) {
                centerMapOnCurrentLocation();
            }
        }
    }

    private void centerMapOnCurrentLocation() {
        if(LocationManager.getInstance() == null) {
            return;
        }
        // Cancels any earlier poll first, so at most one timer feeds location into the map.
        stopLocationFetch();
        LocationManager.getInstance().startLocationUpdates();
        locationRetryCount = 0;
        // The task cancels this local timer rather than the field, so it stops itself even after
        // the field has been cleared or replaced.
        final Timer timer = new Timer();
        locationRetryTimer = timer;
        // Runs on the Timer thread every 500 ms starting immediately; after ten empty reads it
        // gives up, about 4.5 seconds after the first attempt.
        locationRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Location currentLocation = LocationManager.getInstance().getCurrentLocation();

                if (currentLocation != null) {
                    timer.cancel();
                    if (getActivity() != null) {
                        // Map calls are posted to the UI thread because this task runs on the
                        // Timer thread, and they are skipped when the fragment has no activity.
                        getActivity().runOnUiThread(() -> {
                            if (overlayTileRadarMapFragment != null) {
                                // Zoom 9 is used for the centered user location.
                                overlayTileRadarMapFragment.setCenterMapWithAnimation((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude(), 9);
                            }
                        });
                    }
                } else {
                    locationRetryCount++;
                    if (locationRetryCount >= 10) {
                        timer.cancel();
                    }
                }
            }
        }, 0, 500);
    }

    /**
     * Types 1, 8 and 9 show the player and hide the air-quality chooser and legend, with the radar
     * legend shown for 1 and 9 only; types 2 to 7 show the chooser and air legend.
     */
    private void initOverlayMap(){
        if(currentTileType == 1 || currentTileType == 8 || currentTileType == 9){
            radarLegendContainer.setVisibility(currentTileType == 1 || currentTileType == 9 ? View.VISIBLE : View.GONE);
            airLegendContainer.setVisibility(View.GONE);
            airTypeChooserContainer.setVisibility(View.GONE);
            playerContainer.setVisibility(View.VISIBLE);
        }else{
            radarLegendContainer.setVisibility(View.GONE);
            airLegendContainer.setVisibility(View.VISIBLE);
            airTypeChooserContainer.setVisibility(View.VISIBLE);
            if(!canShowAirQualityPlayer) {
                playerContainer.setVisibility(View.INVISIBLE);
            }
        }

        // First call: the tile type and both listeners are set before the transaction commits, so
        // the child's first callbacks already reach this fragment.
        if(overlayTileRadarMapFragment == null){
            overlayTileRadarMapFragment = new OverlayTileRadarMapFragment();
            overlayTileRadarMapFragment.setTileType(this.currentTileType);
            overlayTileRadarMapFragment.setOnAnimationListener(new OverlayTileRadarMapFragment.AnimationListener() {
                @Override
                public void onPlay(int index) {
                    if(getActivity() != null) {
                        // View updates are posted to the UI thread and skipped once the fragment
                        // is detached from its activity.
                        getActivity().runOnUiThread(() -> {
                            playPauseBtn.setImageResource(R.drawable.pause_player_interactive_radar);
                        });
                    }
                }

                @Override
                public void onPause(int index) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            playPauseBtn.setImageResource(R.drawable.play_player_interactive_map);
                        });
                    }
                }

                @Override
                public void onPositionChange(String positionText, int progress) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            setTimestampTextSeekbar(progress);
                        });
                    }
                }

                @Override
                public void onPrefetchFinished() {
                    // Radar and cloud layers first move to their start frame, then playback
                    // toggles 3 seconds later; air-quality layers toggle at once.
                    if(currentTileType == 1 || currentTileType == 8 || currentTileType == 9){
                        overlayTileRadarMapFragment.changeTilePosition();
                        new Handler().postDelayed(() -> {
                            overlayTileRadarMapFragment.playStopAnimation();
                        }, 3000);
                    }else{
                        overlayTileRadarMapFragment.playStopAnimation();
                    }

                    // Prefetch completion is the point where the loader gives way to the
                    // play/pause button, reversing what the reuse branch below does.
                    playPauseBtn.setVisibility(View.VISIBLE);
                    playerLoader.setVisibility(View.GONE);
                }
            });
            overlayTileRadarMapFragment.setOnMapListener(new OverlayTileRadarMapFragment.MapListener() {
                @Override
                public void onMapReady(RadarMetadata radarMetadata) {
                    InteractiveRadarMapFragment.this.radarMetadata = radarMetadata;

                    // Start position priority: saved map position with its own zoom and map type,
                    // then widget coordinates at zoom 8 with the location name, then a fixed
                    // default center at zoom 5.3.
                    if(isStartWithMapPosition){
                        overlayTileRadarMapFragment.setCenterMap((float)startMapPosition.latitude, (float)startMapPosition.longitude, startMapPosition.zoom);
                        changeMapType(startMapPosition.mapType);
                    }else if(isStartFromExternalWidget) {
                        overlayTileRadarMapFragment.setCenterMap(latitudeFromWidget, longitudeFromWidget, 8, true, locationNameFromWidget);
                        changeMapType(MapCrashGuard.defaultMapTypeIndex());
                    }else{
                        overlayTileRadarMapFragment.setCenterMap(41.870144f, 11.926971f, 5.3f);
                        changeMapType(MapCrashGuard.defaultMapTypeIndex());
                    }

                    // Hides the full-screen progress shown since onCreateView.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onTileLayerChanged(ArrayList<String> timestamps, RadarTileInfo currentRadarTileInfo) {
                    // Stops when the view is gone, because the forecast container lookup below
                    // needs it.
                    if(getView() == null){
                        return;
                    }
                    InteractiveRadarMapFragment.this.timestamps = timestamps;
                    if(seekBar == null || timestamps == null || timestamps.size() <=0){
                        return;
                    }

                    // The maximum is size minus one so every progress value is a valid list index;
                    // for 13 frames progress runs 0 to 12.
                    seekBar.setMax(timestamps.size() - 1);
                    if(currentTileType == 1 || currentTileType == 8 || currentTileType == 9){
                        View seekbarForecastContainer = getView().findViewById(R.id.seekbar_forecast_container);

                        int forecastStartIndex = -1;

                        // Find start index forecast
                        if(currentRadarTileInfo != null) {
                            // The forecast starts at the first frame whose timestamp equals the
                            // current tile's; for example with 13 frames and a match at index 9,
                            // the marker sits over thumb position 9.
                            for (int i = 0; i < timestamps.size(); i++) {
                                long stamp = Long.parseLong(timestamps.get(i));
                                if (stamp == currentRadarTileInfo.getTimestamp()) {
                                    forecastStartIndex = i;
                                    break;
                                }
                            }
                        }

                        // The forecast marker is placed only for the plain radar type 1, at the
                        // thumb's x offset for that frame.
                        if(forecastStartIndex != -1 && currentTileType == 1) {
                            float xForecast = seekBar.getThumbXPosition(forecastStartIndex);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) seekbarForecastContainer.getLayoutParams();
                            lp.leftMargin = (int) xForecast;
                            seekbarForecastContainer.setLayoutParams(lp);
                            seekbarForecastContainer.setVisibility(View.VISIBLE);
                        }

                        // Label position falls back in order: metadata timeline start, then the
                        // forecast start, then the last frame, so with no match and no metadata 13
                        // frames label index 12.
                        int positionIndex = forecastStartIndex;
                        if (radarMetadata != null && radarMetadata.getTimelineStart() != null){
                            positionIndex = radarMetadata.getTimelineStart().getIndex();
                        }

                        if(positionIndex == -1){
                            positionIndex = timestamps.size() - 1;
                        }

                        setTimestampTextSeekbar(positionIndex);
                    }else{
                        // Air-quality layers always label the first frame.
                        setTimestampTextSeekbar(0);
                    }
                }
            });
            // Puts the child in the overlay container; the transaction runs asynchronously, so map
            // callbacks arrive later.
            getChildFragmentManager().beginTransaction().replace(R.id.overlayMapRadar,overlayTileRadarMapFragment).commit();
        }else{
            // Reuse branch: the icon is reset to play and the loader replaces the button until
            // onPrefetchFinished reports the new layer ready.
            progressBar.setVisibility(View.GONE);
            playPauseBtn.setImageResource(R.drawable.play_player_interactive_map);
            playerLoader.setVisibility(View.VISIBLE);
            playPauseBtn.setVisibility(View.GONE);
            overlayTileRadarMapFragment.changeTileType(currentTileType);
        }
    }
}
