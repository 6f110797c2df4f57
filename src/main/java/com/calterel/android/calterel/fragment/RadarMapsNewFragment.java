/*
 * Hosts a tabbed map screen that swaps child map fragments (radar, clouds, radar plus clouds,
 * centraline, air quality, Italy forecasts) into a single container, driven by a row of toggle
 * buttons. onCreateView wires the buttons and hides the ones switched off in remote config, and
 * onViewCreated picks the first child from the fragment arguments. fragmentButtonSelected computes
 * the new selection index, restyles the buttons, builds the child with its arguments and replaces
 * it. The current child is kept in actualFragment through the RadarFragmentActionListener
 * interface, which lets this class read its camera position and pass map-type and user-location
 * commands to it.
 */
package com.calterel.android.calterel.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.AdjustEventManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.MapCrashGuard;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.utils.ActionButton;
import com.calterel.android.calterel.utils.ThemeUtils;

import java.io.Serializable;

public class RadarMapsNewFragment extends Fragment {
    public static final float START_ZOOM_LEVEL = 5.3f;
    public static final float START_ZOOM_LEVEL_FROM_WIDGET_RADAR = 8.0f;
    public static final float START_ZOOM_LEVEL_FROM_WIDGET_CENTRALINE = 11.45f;
    public static final String SHOW_AIR_QUALITY = "show_air_quality";
    public static final String SHOW_FORECASTS = "show_forecasts";
    public static final String SHOW_CENTRALINE = "show_centraline";
    public static final String MAP_POSITION = "map_position";
    private static final String TAG = "RadarMapsNewFragment";
    /**
     * Map type chosen in the terrain picker (0 default, 1 satellite, 2 terrain, as set by the
     * picker handlers below); it is copied into every MapPosition handed to a new child.
     */
    private int currentMapType = MapCrashGuard.defaultMapTypeIndex();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_radar_maps_new, container, false);

        // Valore di riferimento per gli eventi di Adjust
        AdjustEventManager.trackEvent("rp69v4");

        ((MainActivity)getActivity()).updateSearchButtonVisibility(false);

        // Background Cloud-Radar
        View radarCloudContainer = result.findViewById(R.id.radar_clouds_buttons_container);
        radarCloudContainer.setBackground(ThemeUtils.getRadarCloudBackgroundDrawable(getContext()));

        // Radar Button
        radarButton = result.findViewById(R.id.radar_button);
        // While the plain radar child is shown, tapping Radar again does not reload it; it fades
        // the other-radar shortcut in or out instead. In any other state it goes through the
        // normal selection logic.
        radarButton.setOnClickListener(v -> {
            if (currentSelectedFragmentIndex == 0) {
                toggleOtherRadarButtonVisibility();
            } else {
                fragmentButtonSelected(v);
            }
        });
        // Clouds Button
        cloudsButton = result.findViewById(R.id.clouds_button);
        cloudsButton.setOnClickListener(v -> fragmentButtonSelected(v));

        // When the interactive radar map is off in remote config, both Radar and Clouds are
        // hidden; the Centraline button below has no such check.
        if (!FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveRadarMap()) {
            radarButton.setVisibility(View.GONE);
            cloudsButton.setVisibility(View.GONE);
        }

        // Air Quality Button
        airQualityButton = result.findViewById(R.id.air_quality_button);
        airQualityButton.setOnClickListener(v -> fragmentButtonSelected(v));

        if (!FirebaseRemoteConfigManager.getInstance().isEnabledInteractiveAirQualityMap()) {
            airQualityButton.setVisibility(View.GONE);
        }

        // Weather Italy Button
        weatherItalyButton = result.findViewById(R.id.forecasts_button);
        weatherItalyButton.setOnClickListener(v -> fragmentButtonSelected(v));
        if (!FirebaseRemoteConfigManager.getInstance().isWeatherItalyEnabled()) {
            weatherItalyButton.setVisibility(View.GONE);
        }

        // Centraline Button
        centralineButton = result.findViewById(R.id.centraline_button);
        centralineButton.setOnClickListener(v -> fragmentButtonSelected(v));

        // Other Radar Button
        otherRadarButton = result.findViewById(R.id.other_radar_button);
        // Opens the radar list as a new content fragment with a back button, rather than as a
        // child of this screen.
        otherRadarButton.setOnClickListener(v -> {
            RadarListFragment fragment = new RadarListFragment();
            fragment.setShowWithBackButton(true);
            FragmentsManager.getInstance().setContentFragment(fragment);
        });
        // The shortcut starts transparent and gone, with the flag matching, so the first toggle
        // fades it in from alpha 0.
        otherRadarButton.setAlpha(0f);
        otherRadarButton.setVisibility(View.GONE);
        otherRadarButtonVisible = false;

        // Google Map Type Icons
        terrainContainer = (ViewGroup) result.findViewById(R.id.terrainContainer);
        overlay = result.findViewById(R.id.overlayInteractiveMap);
        ImageButton terrainChooser = result.findViewById(R.id.terrainChooser);
        ImageButton closeTerrainContainer = result.findViewById(R.id.closeTerrainContainer);

        ViewGroup defaultTypeMap = result.findViewById(R.id.defaultTypeMap);
        ViewGroup satelliteTypeMap = result.findViewById(R.id.satelliteTypeMap);
        ViewGroup terrainTypeMap = result.findViewById(R.id.terrainTypeMap);

        defaultTypeMapImage = result.findViewById(R.id.defaultTypeMapImage);
        satelliteTypeMapImage = result.findViewById(R.id.satelliteTypeMapImage);
        terrainTypeMapImage = result.findViewById(R.id.terrainTypeMapImage);

        // The picker panel and the dimming overlay are always shown and hidden together; tapping
        // the overlay dismisses both, like the close button.
        terrainChooser.setOnClickListener((v) -> {
            terrainContainer.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.VISIBLE);
        });

        closeTerrainContainer.setOnClickListener((v) -> {
            terrainContainer.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        });

        overlay.setOnClickListener((v) -> {
            terrainContainer.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        });

        // Each map-type handler records the index, forwards it to the current child, marks only
        // its own icon as selected and then reuses the close button's listener to hide the picker.
        // actualFragment is already set by then, because onViewCreated selects a child before the
        // user can tap.
        defaultTypeMap.setOnClickListener((v) -> {
            currentMapType = 0;
            actualFragment.changeMapType(0);
            defaultTypeMapImage.setImageResource(R.drawable.google_map_type_default_icon_selected);
            satelliteTypeMapImage.setImageResource(R.drawable.google_map_type_satellite_icon_unselected);
            terrainTypeMapImage.setImageResource(R.drawable.google_map_type_terrain_icon_unselected);

            closeTerrainContainer.callOnClick();
        });

        satelliteTypeMap.setOnClickListener((v) -> {
            currentMapType = 1;
            actualFragment.changeMapType(1);
            defaultTypeMapImage.setImageResource(R.drawable.google_map_type_default_icon_unselected);
            satelliteTypeMapImage.setImageResource(R.drawable.google_map_type_satellite_icon_selected);
            terrainTypeMapImage.setImageResource(R.drawable.google_map_type_terrain_icon_unselected);

            closeTerrainContainer.callOnClick();
        });

        terrainTypeMap.setOnClickListener((v) -> {
            currentMapType = 2;
            actualFragment.changeMapType(2);
            defaultTypeMapImage.setImageResource(R.drawable.google_map_type_default_icon_unselected);
            satelliteTypeMapImage.setImageResource(R.drawable.google_map_type_satellite_icon_unselected);
            terrainTypeMapImage.setImageResource(R.drawable.google_map_type_terrain_icon_selected);

            closeTerrainContainer.callOnClick();
        });

        // Only the default type gets its icons set here; for any other starting index the icons
        // keep the layout's drawables until the user picks a type.
        if (currentMapType == 0) {
            defaultTypeMapImage.setImageResource(R.drawable.google_map_type_default_icon_selected);
            terrainTypeMapImage.setImageResource(R.drawable.google_map_type_terrain_icon_unselected);
        }

        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        ThemeUtils.setHeaderBackgroundColor(getActivity());
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_interactive_radar_new));

        return result;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the fragment is being recreated, so the push event is sent only on
        // the first creation.
        if (savedInstanceState == null) {
            //send event push

            PushManager.sendEvent(requireContext(),"radar");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the user-location item is handled here, by recentring the current child's map;
        // super is still called for every item.
        if(id == R.id.action_user_location) {
            actualFragment.setMapCenterOnUserLocation();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.forecast_italy_actions, menu);
        // Any exception from finding the item or casting its action view is swallowed, so the menu
        // still shows even if the ActionButton setup fails.
        try {
            ActionButton locationButton = (ActionButton) menu.findItem(R.id.action_user_location).getActionView();
            locationButton.setMenuData(menu, R.id.action_user_location);
        } catch (Exception e){}
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A LATITUDE argument marks a screen opened for a specific place, which gets a back arrow
        // instead of the drawer icon. This is applied again on every resume so the toolbar matches
        // these arguments whenever the fragment returns to the foreground.
        if (getArguments() != null && getArguments().containsKey("LATITUDE")) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
        } else {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
        }

        ((MainActivity)getActivity()).getTabBarView().setRadarSelected();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("LATITUDE")) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
        } else {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
        }

        // Only the presence of a key is checked, not its value. The order sets the priority: air
        // quality, then forecasts, then centraline, with radar as the fallback.
        if (getArguments() != null && getArguments().containsKey(SHOW_AIR_QUALITY)) {
            fragmentButtonSelected(airQualityButton);
        } else if (getArguments() != null && getArguments().containsKey(SHOW_FORECASTS)) {
            fragmentButtonSelected(weatherItalyButton);
        } else if (getArguments() != null && getArguments().containsKey(SHOW_CENTRALINE)) {
            fragmentButtonSelected(centralineButton);
        } else {
            fragmentButtonSelected(radarButton);
        }

    }

    private TextView radarButton;
    private TextView cloudsButton;
    private TextView airQualityButton;
    private TextView weatherItalyButton;
    private TextView centralineButton;
    private View otherRadarButton;
    private ViewGroup terrainContainer;
    private View overlay;

    private ImageView defaultTypeMapImage;
    private ImageView satelliteTypeMapImage;
    private ImageView terrainTypeMapImage;

    /**
     * Selection index: 0 radar, 1 clouds, 2 radar and clouds together, 3 centraline, 4 air
     * quality, 5 Italy forecasts. It starts at 0, so the first radarButton selection from
     * onViewCreated stays at 0.
     */
    private int currentSelectedFragmentIndex;
    private boolean otherRadarButtonVisible;
    /**
     * The child currently in the container; null until the first selection, which is why the first
     * child gets no MAP_POSITION.
     */
    private RadarFragmentActionListener actualFragment = null;
    private void fragmentButtonSelected(View button) {

        // All five tab buttons are reset to the unselected look before one (or two) is
        // highlighted; the other-radar shortcut is not touched.
        radarButton.setBackground(ThemeUtils.getRadarButtonDrawable(getContext()));
        radarButton.setTextColor(ThemeUtils.getTextBaseColor(getContext()));
        cloudsButton.setBackground(ThemeUtils.getRadarButtonDrawable(getContext()));
        cloudsButton.setTextColor(ThemeUtils.getTextBaseColor(getContext()));
        airQualityButton.setBackground(ThemeUtils.getRadarButtonDrawable(getContext()));
        airQualityButton.setTextColor(ThemeUtils.getTextBaseColor(getContext()));
        weatherItalyButton.setBackground(ThemeUtils.getRadarButtonDrawable(getContext()));
        weatherItalyButton.setTextColor(ThemeUtils.getTextBaseColor(getContext()));
        centralineButton.setBackground(ThemeUtils.getRadarButtonDrawable(getContext()));
        centralineButton.setTextColor(ThemeUtils.getTextBaseColor(getContext()));

        TextView selectedButton = radarButton;
        // Radar and Clouds act as toggles that combine. Radar from 1 (clouds only) goes to 2
        // (both), and from 2 goes back to 1. Clouds from 0 goes to 2, and from 2 goes back to 0.
        // Any other state selects the button alone. For example, with radar shown (0), tapping
        // Clouds gives 2; tapping Radar then gives 1.
        if (button == radarButton) {
            if (currentSelectedFragmentIndex == 1) {
                currentSelectedFragmentIndex = 2;
                selectedButton = null;
            } else if (currentSelectedFragmentIndex == 2) {
                currentSelectedFragmentIndex = 1;
                selectedButton = cloudsButton;
            } else {
                currentSelectedFragmentIndex = 0;
                selectedButton = radarButton;
            }
        } else if (button == cloudsButton) {
            if (currentSelectedFragmentIndex == 0) {
                currentSelectedFragmentIndex = 2;
            } else if (currentSelectedFragmentIndex == 2) {
                currentSelectedFragmentIndex = 0;
                selectedButton = radarButton;
            } else {
                currentSelectedFragmentIndex = 1;
                selectedButton = cloudsButton;
            }
        } else if (button == centralineButton) {
            currentSelectedFragmentIndex = 3;
            selectedButton = centralineButton;
        } else if (button == airQualityButton) {
            currentSelectedFragmentIndex = 4;
            selectedButton = airQualityButton;
        } else {
            currentSelectedFragmentIndex = 5;
            selectedButton = weatherItalyButton;
        }

        // State 2 highlights both Radar and Clouds. This is the only state in which selectedButton
        // can be null (Radar pressed from 1), so the else branch always has a button.
        if (currentSelectedFragmentIndex == 2) {
            radarButton.setBackgroundResource(R.drawable.forecast_italy_button_selected);
            radarButton.setTextColor(Color.WHITE);
            cloudsButton.setBackgroundResource(R.drawable.forecast_italy_button_selected);
            cloudsButton.setTextColor(Color.WHITE);
        } else {
            selectedButton.setBackgroundResource(R.drawable.forecast_italy_button_selected);
            selectedButton.setTextColor(Color.WHITE);
        }

        Fragment fragment = null;
        RadarFragmentActionListener actFragment = null;
        if (currentSelectedFragmentIndex == 0) {
            if (getArguments() != null && getArguments().containsKey("LATITUDE")) {
                // The radar child gets the place coordinates only through newInstance. When a
                // previous child exists, setArguments below replaces that bundle with one holding
                // just the camera position, so from then on the camera, not the original place,
                // sets the view.
                InteractiveRadarMapFragment radarMapFragment = InteractiveRadarMapFragment.newInstance(getArguments().getFloat("LATITUDE"), getArguments().getFloat("LONGITUDE"), getArguments().getString("LOCATION_NAME"));
                fragment = radarMapFragment;
                actFragment = radarMapFragment;
            } else {
                InteractiveRadarMapFragment radarMapFragment = new InteractiveRadarMapFragment();
                fragment = radarMapFragment;
                actFragment = radarMapFragment;
            }

            // The outgoing child's camera is captured before the replacement so the new map opens
            // at the same spot. The stored map type is stamped onto the returned object, and a
            // null position simply leaves the key out.
            if (this.actualFragment != null) {
                Bundle arg = new Bundle();
                MapPosition mapPos = this.actualFragment.getActualMapCameraPosition();
                if (mapPos != null) {
                    mapPos.mapType = this.currentMapType;
                    arg.putSerializable(MAP_POSITION, mapPos);
                }
                fragment.setArguments(arg);
            }
        } else if (currentSelectedFragmentIndex == 1) {
            InteractiveRadarMapFragment radarMapFragment = new InteractiveRadarMapFragment();
            fragment = radarMapFragment;
            actFragment = radarMapFragment;

            // Clouds (and the combined and air-quality variants below) always get a bundle,
            // because the mode flag must reach the child even when there is no previous camera to
            // pass.
            Bundle arg = new Bundle();
            arg.putInt("show_clouds", 1);
            if (this.actualFragment != null) {
                MapPosition mapPos = this.actualFragment.getActualMapCameraPosition();
                if (mapPos != null) {
                    mapPos.mapType = this.currentMapType;
                    arg.putSerializable(MAP_POSITION, mapPos);
                }
            }
            fragment.setArguments(arg);
        } else if (currentSelectedFragmentIndex == 2) {
            InteractiveRadarMapFragment radarMapFragment = new InteractiveRadarMapFragment();
            fragment = radarMapFragment;
            actFragment = radarMapFragment;
            Bundle arg = new Bundle();
            arg.putInt("show_radar_clouds", 1);
            if (this.actualFragment != null) {
                MapPosition mapPos = this.actualFragment.getActualMapCameraPosition();
                if (mapPos != null) {
                    mapPos.mapType = this.currentMapType;
                    arg.putSerializable(MAP_POSITION, mapPos);
                }
            }
            fragment.setArguments(arg);
        } else if (currentSelectedFragmentIndex == 3) {
            if (getArguments() != null && getArguments().containsKey("LATITUDE")) {
                CentralineMapFragment centralineMapFragment = CentralineMapFragment.newInstance(getArguments().getFloat("LATITUDE"), getArguments().getFloat("LONGITUDE"), getArguments().getString("LOCATION_NAME"));
                fragment = centralineMapFragment;
                actFragment = centralineMapFragment;
            } else {
                CentralineMapFragment centralineMapFragment = new CentralineMapFragment();
                fragment = centralineMapFragment;
                actFragment = centralineMapFragment;
            }
            if (this.actualFragment != null) {
                Bundle arg = new Bundle();
                MapPosition mapPos = this.actualFragment.getActualMapCameraPosition();
                if (mapPos != null) {
                    mapPos.mapType = this.currentMapType;
                    arg.putSerializable(MAP_POSITION, mapPos);
                }
                fragment.setArguments(arg);
            }
        } else if (currentSelectedFragmentIndex == 4) {
            InteractiveRadarMapFragment radarMapFragment = new InteractiveRadarMapFragment();
            fragment = radarMapFragment;
            actFragment = radarMapFragment;
            Bundle arg = new Bundle();
            // The child's flag key has the same text as SHOW_AIR_QUALITY but is stored as an int.
            arg.putInt("show_air_quality", 1);
            if (this.actualFragment != null) {
                MapPosition mapPos = this.actualFragment.getActualMapCameraPosition();
                if (mapPos != null) {
                    mapPos.mapType = this.currentMapType;
                    arg.putSerializable(MAP_POSITION, mapPos);
                }
            } else {
                if (getArguments() != null && getArguments().containsKey("LATITUDE")) {
                    arg.putFloat("LATITUDE",getArguments().getFloat("LATITUDE"));
                    arg.putFloat("LONGITUDE", getArguments().getFloat("LONGITUDE"));
                }
            }
            fragment.setArguments(arg);
        } else if (currentSelectedFragmentIndex == 5) {
            // The forecasts child is never given place coordinates, only a carried-over camera
            // position when one exists.
            ForecastItalyFragment weatherItalyFragment = new ForecastItalyFragment();
            fragment = weatherItalyFragment;
            actFragment = weatherItalyFragment;
            if (this.actualFragment != null) {
                Bundle arg = new Bundle();
                MapPosition mapPos = this.actualFragment.getActualMapCameraPosition();
                if (mapPos != null) {
                    mapPos.mapType = this.currentMapType;
                    arg.putSerializable(MAP_POSITION, mapPos);
                }
                fragment.setArguments(arg);
            }
        }

        // Every index from 0 to 5 builds a fragment above, so the swap happens on each call.
        // actualFragment is updated only after the replace is queued, so the camera read above
        // always came from the outgoing child.
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.fragments_container, fragment).commit();
            this.actualFragment = actFragment;
        }
    }

    /**
     * Shortcut for the four-argument factory without the air-quality flag.
     */
    public static RadarMapsNewFragment newInstance(float lat, float lng, String loc) {
        return newInstance(lat, lng, loc, false);
    }

    public static RadarMapsNewFragment newInstance(float lat, float lng, String loc, boolean showAirQuality) {

        Bundle args = new Bundle();
        args.putFloat("LATITUDE", lat);
        args.putFloat("LONGITUDE", lng);
        args.putString("LOCATION_NAME", loc);

        // The flag is added only when true, because onViewCreated checks just whether the key is
        // present.
        if (showAirQuality) args.putBoolean(SHOW_AIR_QUALITY, true);

        RadarMapsNewFragment fragment = new RadarMapsNewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same place arguments as newInstance, plus the centraline key, so onViewCreated opens on the
     * centraline child.
     */
    public static RadarMapsNewFragment newCentralineInstance(float lat, float lng, String loc) {

        Bundle args = new Bundle();
        args.putFloat("LATITUDE", lat);
        args.putFloat("LONGITUDE", lng);
        args.putString("LOCATION_NAME", loc);
        args.putBoolean(SHOW_CENTRALINE, true);

        RadarMapsNewFragment fragment = new RadarMapsNewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Contract every child in the container must meet. Its three calls serve the location menu
     * item, the map-type picker and the camera hand-off in fragmentButtonSelected.
     * getActualMapCameraPosition may return null, and callers handle that.
     */
    public interface RadarFragmentActionListener {
        void setMapCenterOnUserLocation();
        void changeMapType(int mapType);
        MapPosition getActualMapCameraPosition();
    }

    private void toggleOtherRadarButtonVisibility() {
        if (!otherRadarButtonVisible) {
            otherRadarButton.setVisibility(View.VISIBLE);
            // Clearing the listener matters: a listener left from an earlier fade-out would
            // otherwise set the view to GONE when this fade-in ends.
            otherRadarButton.animate().alpha(1f).setDuration(300).setListener(null);

        } else {
            otherRadarButton
                    .animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            otherRadarButton.setVisibility(View.GONE);
                        }
                    });
        }

        // The flag flips at once, not when the 300 ms animation ends, so a quick second tap
        // reverses the current fade.
        otherRadarButtonVisible = !otherRadarButtonVisible;
    }

    /**
     * Serializable so it can travel in a Bundle under MAP_POSITION. mapType is not a constructor
     * argument and is filled in by this fragment just before the hand-off.
     */
    public static class MapPosition implements Serializable {
        double latitude;
        double longitude;
        float zoom;
        int mapType;

        public MapPosition(double latitude, double longitude, float zoom) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.zoom = zoom;
        }
    }
}
