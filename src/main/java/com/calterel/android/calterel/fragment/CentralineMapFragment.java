/*
 * Shows weather stations on a Google map as clustered markers labelled with their temperature,
 * plus a detail window when a station marker is tapped. Once the view exists, a child
 * SupportMapFragment is inserted and the map requested; onMapReady places the camera from the
 * arguments (saved map position, widget coordinates or a fixed default) and then fetches the
 * stations once. When the fetch completes, setUpClusterer builds a ClusterManager with the
 * CentralinaRenderer and feeds it the stations. Each station marker carries the whole station as
 * JSON in its snippet, which getInfoWindow parses back. onPause clears the map and resets the
 * loaded flag, so the map and stations are rebuilt after onResume.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.MapCrashGuard;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.weather.Centralina;
import com.calterel.android.calterel.model.weather.CentralinaProperties;
import com.calterel.android.calterel.services.ServicesAvailability;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that manage and display Centraline.
 */

public class CentralineMapFragment extends Fragment
        implements OnMapReadyCallback, RadarMapsNewFragment.RadarFragmentActionListener, GoogleMap.InfoWindowAdapter {

    private static final String TAG = "CentralineMap";

    private SupportMapFragment supportMapFragment;

    private GoogleMap googleMap;

    private ViewGroup progressBar;

    /**
     * Guards loadMapAfterReady so stations are fetched once per map-ready pass; onPause sets it
     * back to false so the next onMapReady fetches again.
     */
    private boolean loaded = false;

    /**
     * Created anew by each setUpClusterer call; the CentralinaRenderer constructor reads this
     * field, so it must be assigned before the renderer is built.
     */
    private ClusterManager<CentralinaItem> clusterManager;

    private ArrayList<CentralinaItem> centralineItems;

    /**
     * Read from the "map_position" argument; when present it wins over the widget coordinates in
     * both onCreateView and onMapReady.
     */
    private RadarMapsNewFragment.MapPosition startMapPosition;
    private boolean isStartWithMapPosition = false;

    /**
     * Filled from the newInstance arguments; used in onMapReady to drop a marker and centre the
     * camera there.
     */
    private float latitudeFromWidget;
    private float longitudeFromWidget;
    private String locationNameFromWidget;
    private boolean isStartFromExternalWidget = false;

    /**
     * Set only by a successful fetch; it keeps its previous value after a failure, and while null
     * setUpClusterer adds no stations.
     */
    private List<Centralina> centraline;

    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String LOCATION_NAME = "LOCATION_NAME";

    /**
     * No-op until supportMapFragment exists; otherwise the map calls back onMapReady when it is
     * available.
     */
    private void initMap() {
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(this);
        }
    }

    private void insertFragmentMap() {
        // Without Google services no map fragment is added, so supportMapFragment stays null
        // unless an earlier pass created it, and initMap below does nothing.
        if (ServicesAvailability.isGoogleServicesAvailable(getContext())) {
            // An existing instance is reused, so a recreated view gets the same map fragment back
            // in its container.
            if (supportMapFragment == null)
                supportMapFragment = new SupportMapFragment();

            // Errors from the child transaction are swallowed, so a failed commit just leaves the
            // container empty.
            try {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.map, supportMapFragment)
                        .commit();
            } catch (Exception e) { /* Do nothing */ }
        }

        initMap();
    }

    private void loadMapAfterReady() {
        if (loaded) {
            return;
        }
        loaded = true;

        // setUpClusterer runs in onComplete rather than success, so whenever onComplete follows a
        // failure the listeners are still wired and the progress bar hidden, using whatever list
        // centraline already holds.
        WeatherApiManager.getInstance().getCentraline(new ApiCallback<List<Centralina>>() {
            @Override
            public void success(List<Centralina> stations) {
                centraline = stations;
            }

            @Override
            public void failure(String error) {
            }

            @Override
            public void onComplete() {
                setUpClusterer();
            }
        });
    }

    /**
     * The LATITUDE key written here is what onCreateView checks to enter widget mode; a
     * "map_position" argument, if also present, takes priority.
     */
    public static CentralineMapFragment newInstance(float latitude, float longitude, String locationName) {
        Bundle args = new Bundle();
        args.putFloat(LATITUDE, latitude);
        args.putFloat(LONGITUDE, longitude);
        args.putString(LOCATION_NAME, locationName);

        CentralineMapFragment fragment = new CentralineMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setUpClusterer() {
        // Returns when the fragment is detached; the map view must already have a size, since the
        // algorithm below reads its width and height.
        if (getContext() == null) {
            return;
        }
        clusterManager = new ClusterManager<CentralinaItem>(getContext(), googleMap);
        NonHierarchicalViewBasedAlgorithm<CentralinaItem> nonHierarchicalViewBasedAlgorithm = new NonHierarchicalViewBasedAlgorithm<>(supportMapFragment.getView().getWidth(), supportMapFragment.getView().getHeight());
        // Items closer than this on screen are merged into one cluster; a larger value gives
        // fewer, bigger clusters.
        nonHierarchicalViewBasedAlgorithm.setMaxDistanceBetweenClusteredItems(30);
        clusterManager.setAlgorithm(nonHierarchicalViewBasedAlgorithm);
        clusterManager.setRenderer(new CentralinaRenderer());

        // The map's adapter is the marker manager, which hands station markers to this collection,
        // so getInfoWindow below builds their windows.
        clusterManager.getMarkerCollection().setInfoWindowAdapter(CentralineMapFragment.this);
        // Routing camera-idle events to the cluster manager makes it recluster after each pan or
        // zoom.
        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);
        googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());

        // Zooms one level in on the cluster centre, e.g. from zoom 6 to 7; returning true consumes
        // the tap so no default behaviour follows.
        clusterManager.setOnClusterClickListener(cluster -> {
            try {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), googleMap.getCameraPosition().zoom + 1));
            } catch (Exception ignore) {
            }
            return true;
        });

        clusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker) {
                // Centre on the marker, then scroll the camera up by 200 pixels so the marker sits
                // lower on screen and its info window has room above it.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, -200));
                marker.showInfoWindow();
                // Returning true stops the map's own click handling, which would otherwise move
                // the camera again.
                return true;
            }
        });

        clusterManager.getMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(@NonNull Marker marker) {
                marker.hideInfoWindow();
            }
        });

        if (centraline != null) {
            for (Centralina centralina : centraline) {
                // Stations without a temperature are skipped because the renderer unboxes the
                // temperature into a float, which would throw for null.
                if (centralina.getProperties().getTemperature() == null) {
                    continue;
                }
                CentralinaItem item = new CentralinaItem(centralina);
                clusterManager.addItem(item);
            }
        }

        // Triggers the first clustering pass and rendering of all added items.
        clusterManager.cluster();

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void changeMapType(int type) {
        if (googleMap == null)
            return;

        // 0 is normal, 1 satellite, and any other value, e.g. 2 or -1, falls to terrain.
        if (type == 0)
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else if (type == 1)
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    }

    @Override
    public RadarMapsNewFragment.MapPosition getActualMapCameraPosition() {
        // Returns null until onMapReady has stored the map.
        if (googleMap == null)
            return null;

        CameraPosition camPos = googleMap.getCameraPosition();

        return new RadarMapsNewFragment.MapPosition(camPos.target.latitude, camPos.target.longitude, camPos.zoom);
    }

    // region Renderer

    private class CentralinaRenderer extends DefaultClusterRenderer<CentralinaItem> {
        /**
         * One icon generator and one inflated label view serve every marker: setItemMarker
         * rewrites the label and makeIcon snapshots it, so each label change must be followed by
         * makeIcon before the next.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(CentralineMapFragment.this.getContext());
        private final TextView markerLabel;

        public CentralinaRenderer() {
            super(CentralineMapFragment.this.getContext(), googleMap, clusterManager);

            View multiProfile = getLayoutInflater().inflate(R.layout.marker_map_centralina, null);
            // Clearing the generator's own background leaves only the layout's drawable label
            // visible.
            mIconGenerator.setBackground(null);
            mIconGenerator.setContentView(multiProfile);

            markerLabel = (TextView) multiProfile.findViewById(R.id.marker_centralina_label);
        }

        private BitmapDescriptor getClusterIcon(Cluster<CentralinaItem> cluster) {
            Bitmap icon = null;

            // Plain mean of the member temperatures, e.g. 10, 12 and 17 give 39 / 3 = 13; clusters
            // drawn here have more than one item, as shouldRenderAsCluster requires.
            float avgTemperature = 0f;
            for (CentralinaItem item: cluster.getItems()) {
                Centralina c = item.getCentralina();
                avgTemperature += c.getProperties().getTemperature();
            }
            avgTemperature /= cluster.getItems().size();

            setItemMarker(avgTemperature);
            icon = mIconGenerator.makeIcon();

            // A null result lets the callers keep the marker's current or default icon.
            if (icon != null && !icon.isRecycled()) {
                return BitmapDescriptorFactory.fromBitmap(icon);
            } else {
                return null;
            }
        }

        private BitmapDescriptor getItemIcon(CentralinaItem item) {
            Centralina c = item.getCentralina();

            setItemMarker(c.getProperties().getTemperature());
            return BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon());
        }

        private void setItemMarker(float avgTemperature) {
            if (getContext() == null) {
                return;
            }

            // Formatted through the string resource, then every comma is replaced by a dot, so a
            // comma-decimal locale shows e.g. 21.5 rather than 21,5.
            String labelTempString = getResources().getString(R.string.marker_centralina, avgTemperature);
            markerLabel.setText(labelTempString.replaceAll(",","."));

            // Set background color
            GradientDrawable drawable = (GradientDrawable) markerLabel.getBackground().mutate();
            // mutate() gives this label its own drawable state so recolouring does not change
            // other views sharing the background; the background must be a GradientDrawable for
            // the cast.
            drawable.setColor(MeteoResourceUtil.getTemperatureValueColor(avgTemperature, false));

            // Set text color
            if (avgTemperature > -16f && avgTemperature < 32f) {
                // Black text only strictly between -16 and 32, e.g. 20 gives black while exactly
                // 32 or -16 gives white.
                markerLabel.setTextColor(Color.BLACK);
            } else {
                markerLabel.setTextColor(Color.WHITE);
            }
        }

        @Override
        protected void onBeforeClusterRendered(@NonNull Cluster<CentralinaItem> cluster, @NonNull MarkerOptions markerOptions) {
            BitmapDescriptor descriptor = getClusterIcon(cluster);
            if (descriptor != null) {
                markerOptions.icon(descriptor);
            }
        }

        @Override
        protected void onClusterUpdated(@NonNull Cluster<CentralinaItem> cluster, @NonNull Marker marker) {
            BitmapDescriptor descriptor = getClusterIcon(cluster);
            if (descriptor != null) {
                marker.setIcon(descriptor);
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(@NonNull Cluster cluster) {
            // Single-station clusters are drawn as individual station markers with their own label
            // and info window.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterItemRendered(@NonNull CentralinaItem item, @NonNull MarkerOptions markerOptions) {
            final BitmapDescriptor markerDescriptor = getItemIcon(item);
            markerOptions.icon(markerDescriptor);
            markerOptions.title(item.getTitle());
            // The snippet carries the whole station as JSON instead of the item's getSnippet
            // value, so getInfoWindow can rebuild every field from the marker alone.
            markerOptions.snippet(new Gson().toJson(CentralinaItem.extractCentralina(item)));
        }

        @Override
        protected void onClusterItemUpdated(@NonNull CentralinaItem item, @NonNull Marker marker) {
            final BitmapDescriptor markerDescriptor = getItemIcon(item);
            marker.setIcon(markerDescriptor);
            marker.setTitle(item.getTitle());
            marker.setSnippet(new Gson().toJson(CentralinaItem.extractCentralina(item)));
        }
    }

    // endregion

    // region Cluster item

    private class CentralinaItem implements ClusterItem {
        private Centralina centralina;
        /**
         * Computed once from the geometry, since the clustering library asks for the position
         * repeatedly.
         */
        private final LatLng position;

        public CentralinaItem(Centralina centralina) {
            this.centralina = centralina;

            position = new LatLng(centralina.getGeometry().getLatitude(), centralina.getGeometry().getLongitude());
        }

        static Centralina extractCentralina(CentralinaItem item) {
            return item.centralina;
        }

        public Centralina getCentralina() {
            return centralina;
        }

        @NonNull
        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return centralina.getProperties().getStation();
        }

        @Override
        public String getSnippet() {
            return centralina.getProperties().getSource();
        }

        @Nullable
        @Override
        public Float getZIndex() {
            // Null leaves the marker at the default drawing order.
            return null;
        }
    }

    // endregion

    // region Info window map

    @Nullable
    @Override
    public View getInfoContents(@NonNull Marker marker) {
        // getInfoWindow supplies the full window, so no separate contents view is built here.
        return null;
    }

    @Nullable
    @Override
    public View getInfoWindow(@NonNull Marker marker) {
        // A fresh view is inflated per call; the map draws the returned view as an image when the
        // window opens.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.centraline_info_window, null);

        Gson gson = new Gson();
        // A marker whose snippet parses to null gets no custom window and the map falls back to
        // its default.
        Centralina centralina = gson.fromJson(marker.getSnippet(), Centralina.class);
        if (centralina == null) {
            return null;
        }

        CentralinaProperties properties = centralina.getProperties();

        ((TextView)view.findViewById(R.id.centraline_title)).setText(properties.getStation());

        // Coordinates
        ((TextView)view.findViewById(R.id.centraline_coords)).setText(getString(R.string.marker_info_coords, centralina.getGeometry().getLatitude(), centralina.getGeometry().getLongitude()));
        // Altitude
        ((TextView)view.findViewById(R.id.centraline_altitude)).setText(getString(R.string.marker_info_altitude, properties.getAltitude()));

        // Time
        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd/MM");
        // Shown as e.g. 14:05 03/07 using the device's default time zone; an empty string is used
        // when the station has no local date.
        String textDate = properties.getLocalDate() != null ? format.format(properties.getLocalDate()) : "";
        ((TextView)view.findViewById(R.id.centraline_time)).setText(getString(R.string.marker_info_time, textDate));

        // Temperature
        ((TextView)view.findViewById(R.id.centraline_temperature)).setText(getString(R.string.marker_info_temperature, properties.getTemperature()));

        // Precipitations
        ((TextView)view.findViewById(R.id.centraline_precipitations)).setText(getString(R.string.marker_info_precipitations, properties.getPrecipation()));

        TextView precipitationsDailyText = ((TextView)view.findViewById(R.id.centraline_precipitations_daily));
        // When daily accumulation is missing a fixed resource text is shown instead of formatting
        // null.
        if (properties.getPrecipitationDailyAccumulation() != null) {
            precipitationsDailyText.setText(getString(R.string.marker_info_precipitations_daily, properties.getPrecipitationDailyAccumulation()));
        } else {
            precipitationsDailyText.setText(R.string.marker_info_precipitations_daily_null);
        }

        // Wind
        TextView windText = (TextView)view.findViewById(R.id.centraline_wind_speed);
        // Wind uses the same pattern: a fallback resource text when the speed is null.
        if (properties.getWindSpeedKmH() != null) {
            windText.setText(getString(R.string.marker_info_wind, properties.getWindSpeedKmH()));
        } else {
            windText.setText(R.string.marker_info_wind_null);
        }

        // Source
        ((TextView)view.findViewById(R.id.centraline_source)).setText(getString(R.string.marker_info_source, StringUtils.capitalizeFirstLetter(properties.getSource())));

        return view;
    }

    // endregion

    // region Life cycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_centraline_map, container, false);

        // A saved map position takes priority; widget coordinates are read only when it is absent.
        if (getArguments() != null && getArguments().containsKey("map_position")) {
            startMapPosition = (RadarMapsNewFragment.MapPosition) getArguments().getSerializable("map_position");
            isStartWithMapPosition = true;
        } else if (getArguments() != null && getArguments().containsKey(LATITUDE)) {
            latitudeFromWidget = getArguments().getFloat(LATITUDE);
            longitudeFromWidget = getArguments().getFloat(LONGITUDE);
            locationNameFromWidget = getArguments().getString(LOCATION_NAME);
            isStartFromExternalWidget = true;
        }

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "centraline");

        // Stays visible until setUpClusterer hides it at the end of a load.
        progressBar = view.findViewById(R.id.progressBar);

        return view;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        try {
            // This can throw, for example without location permission. The layer is then left off
            // and the camera move and map type below still run.
            try {
                this.googleMap.setMyLocationEnabled(true);
            } catch (Exception e) { }

            // The built-in button is hidden; setMapCenterOnUserLocation is the way to recentre on
            // the user.
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);

            CameraUpdate center;
            if (isStartWithMapPosition) {
                center = CameraUpdateFactory.newLatLngZoom(new LatLng(startMapPosition.latitude, startMapPosition.longitude), startMapPosition.zoom);
                // The saved position also restores the map type chosen before.
                changeMapType(startMapPosition.mapType);
            } else if (isStartFromExternalWidget) { // From external widget
                // Added directly to the map rather than the cluster manager, so it is never
                // clustered, and z-index 100 draws it above station markers.
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latitudeFromWidget, longitudeFromWidget))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                        .title(locationNameFromWidget)
                        .zIndex(100)
                );

                // Close zoom of 11.45 around the widget location.
                center = CameraUpdateFactory.newLatLngZoom(new LatLng(latitudeFromWidget, longitudeFromWidget), 11.45f);
                changeMapType(MapCrashGuard.defaultMapTypeIndex());
            } else { // Default location
                // Fixed default centre at a wide zoom of 5.3 when no position or widget
                // coordinates were given.
                center = CameraUpdateFactory.newLatLngZoom(new LatLng(41.90278244018555, 12.496365547180176), 5.3f);
                changeMapType(MapCrashGuard.defaultMapTypeIndex());
            }

            // If any step above throws, the outer catch skips the rest, but loadMapAfterReady
            // below still runs.
            this.googleMap.moveCamera(center);
        }catch (Exception e) { }

        // Runs on every onMapReady; the loaded flag decides whether a fetch actually starts.
        loadMapAfterReady();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (ServicesAvailability.isGoogleServicesAvailable(getContext())) {
            if (googleMap != null) {
                googleMap.stopAnimation();
                // clear() removes every marker, including the widget marker, which onMapReady adds
                // again after resume.
                googleMap.clear();
                // The stations are loaded again when the map is ready after onResume.
                loaded = false;
            }

            if (supportMapFragment != null) {
                // Forwards the pause to the child map and hides its view until onResume shows it
                // again.
                supportMapFragment.onPause();
                if (supportMapFragment.getView() != null) {
                    supportMapFragment.getView().setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (supportMapFragment != null) {
            // Showing the view and calling initMap brings onMapReady again, which resets the
            // camera from the arguments and reloads stations because onPause reset loaded.
            supportMapFragment.onResume();
            if (supportMapFragment.getView() != null) {
                supportMapFragment.getView().setVisibility(View.VISIBLE);
                initMap();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because the R.id.map container must exist before the child fragment can be put
        // into it.
        insertFragmentMap();
    }

    // endregion

    @Override
    public void setMapCenterOnUserLocation() {
        // Does nothing without a known location or a ready map; otherwise animates to it at zoom
        // 12.
        Location location = LocationManager.getInstance().getCurrentLocation();
        if (location != null && googleMap != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 12f);
            googleMap.animateCamera(cameraUpdate);
        }
    }
}
