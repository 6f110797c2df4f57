/*
 * Shows a weather forecast map of Italy on either a Google Maps or an HMS map, with one icon per
 * location for the selected day out of four. Locations come in levels: high, medium and low lists
 * parsed from remote-config JSON, plus a lowest level fetched from the web service around the
 * camera target. Each time the camera stops, onCameraIdle maps the zoom to a level from 0 to 3; on
 * a level change it cancels pending batches and removes markers of deeper levels. loadForecast
 * then sends a BatchForecastRequest for unloaded locations of that level, and its response draws
 * markers into visibleMarkers. The day buttons redraw every stored marker with the chosen day's
 * symbol. onMapReady has to run before the camera and day handlers, because loadMapAfterReady
 * creates the lists and icon cache they use.
 */
package com.calterel.android.calterel.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.MarkerOptions;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoLocation;
import com.calterel.android.calterel.services.ServicesAvailability;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ready and camera-idle callbacks of both map libraries and the radar fragment's
 * action listener, so one instance serves whichever map gets created.
 */
public class ForecastItalyFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
        com.huawei.hms.maps.OnMapReadyCallback, HuaweiMap.OnCameraIdleListener, RadarMapsNewFragment.RadarFragmentActionListener {

    /**
     * Zoom thresholds between levels: 12 is the maximum camera zoom and the user-location zoom,
     * and 5.3 is the minimum and the initial zoom; onCameraIdle compares against the values from
     * 5.3 to 10.5.
     */
    private static float
            ZOOM_LEVEL_1 = 12.0f,
            ZOOM_LEVEL_2 = 10.5f,
            ZOOM_LEVEL_3 = 8.5f,
            ZOOM_LEVEL_4 = 6.7f,
            ZOOM_LEVEL_5 = 5.3f;

    /**
     * Patterns for the day labels: the full or the abbreviated weekday name, each followed by the
     * day of month.
     */
    private static final String DAY_LABEL_FORMAT_FULL = "EEEE d";
    private static final String DAY_LABEL_FORMAT_SHORT = "EEE d";

    private static final String TAG = "ForecastItaly";

    /**
     * Camera position and map type passed in the arguments; they are used only when
     * isStartWithMapPosition is set.
     */
    private RadarMapsNewFragment.MapPosition startMapPosition;
    private boolean isStartWithMapPosition = false;

    /**
     * Only one of the two map fragments and maps is created, chosen by service availability; each
     * map-dependent method checks googleMap first, then huaweiMap.
     */
    private com.google.android.gms.maps.SupportMapFragment supportMapFragment;
    private SupportMapFragment hmsSupportMapFragment;
    private GoogleMap googleMap;
    private HuaweiMap huaweiMap;
    private TextView dayButton0, dayButton1, dayButton2, dayButton3;
    /**
     * Locations by level: high, medium and low come from remote config with coordinates, while
     * lowest is collected from nearby-location responses and deduplicated by lid.
     */
    private ArrayList<LocationMarker> highLevelLocations, mediumLevelLocations, lowLevelLocations, lowestLevelLocations;
    /**
     * Batch requests sent but not yet answered; onCameraIdle stops and drops them all on a level
     * change.
     */
    private ArrayList<BaseForecastRequest> currentForecastRequest;
    /**
     * Drawn markers per level, indexed 0 to 3 by the level that made the request; elements are
     * Google or HMS Marker objects, depending on which map exists.
     */
    private ArrayList<Object> visibleMarkers[];
    private HashMap<String, Bitmap> markersImages;
    /**
     * Level from the last camera idle; it is -1 until the first idle, so that first idle always
     * counts as a change.
     */
    private int currentZoomLevel = -1;
    /**
     * Day index from 0 to 3 whose symbol the markers show, set by the day buttons.
     */
    private int currentSelectedDay = 0;
    /**
     * Camera-target limits: the start bounds apply at level 0, and the wider zoomed bounds apply
     * at other levels and when centring on the user.
     */
    private LatLngBounds hmsStartMapBounds, hmsZoomedMapBounds;
    private com.google.android.gms.maps.model.LatLngBounds startMapBounds, zoomedMapBounds;
    private ViewGroup progressBar;
    /**
     * Dates for buttons 1 to 3, kept so the labels can be formatted again with another pattern.
     */
    private final Date[] dayButtonDates = new Date[3];

    /**
     * Preference 0 selects normal, 1 satellite and any other value terrain on Google Maps; on an
     * HMS map the same three cases pass the integer codes 1, 2 and 3. With no map ready nothing
     * happens.
     */
    @Override
    public void changeMapType(int preference) {
        if(googleMap!= null) {
            if (preference == 0) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (preference == 1) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        } else if (huaweiMap != null) {
            if (preference == 0) {
                huaweiMap.setMapType(1);
            } else if (preference == 1) {
                huaweiMap.setMapType(2);
            } else {
                huaweiMap.setMapType(3);
            }
        }
    }

    /**
     * One forecast location. Its identity is the lid alone: equals and compareTo ignore name,
     * coordinates and symbols, so lists can be deduplicated with contains and sorted by id.
     * forecastSymbols holds one symbol string per day button, and its index 0 to 3 matches
     * currentSelectedDay.
     */
    private class LocationMarker implements Comparable<LocationMarker> {
        private int lid;
        private String name;
        private LatLng latLng = null;
        private com.huawei.hms.maps.model.LatLng hmsLatLng = null;
        private String[] forecastSymbols;
        /**
         * Set once the location is part of a sent batch, so loadForecast skips it; it is reset
         * when a request is stopped or fails, or when its level's markers are removed.
         */
        private boolean isLoaded = false;

        LocationMarker() {
            this.forecastSymbols = new String[4];
        }

        /**
         * Builds an entry from a remote-config object; lid, nome, lat and lon are all required,
         * and a missing key throws JSONException, which initLocations catches. Coordinates pass
         * through float, so they keep about seven significant digits, and both library LatLng
         * types are filled from the same values.
         */
        LocationMarker(JSONObject json) throws JSONException {
            this();

            this.lid = json.getInt("lid");
            this.name = json.getString("nome");
            final float lat = (float) json.getDouble("lat");
            final float lon = (float) json.getDouble("lon");
            this.latLng = new LatLng(lat, lon);
            this.hmsLatLng = new com.huawei.hms.maps.model.LatLng(lat,lon);
        }

        /**
         * Draws this location on the Google map with the bitmap for the selected day's symbol,
         * centred on the point and slightly transparent. The marker's tag points back to this
         * object; dayButtonSelected reads it to redraw the marker and onCameraIdle reads it to
         * reset isLoaded. Requires googleMap and markersImages to exist.
         */
        Marker addMarkerOnMap() {
            final Bitmap bitmap = markersImages.get(this.forecastSymbols[currentSelectedDay]);
            Marker marker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                    .position(this.latLng)
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap))
                    .title(this.name)
                    .anchor(.5f, .5f)
                    .alpha(0.8f));
            marker.setTag(this);
            return marker;
        }

        /**
         * HMS counterpart of addMarkerOnMap, with the same icon lookup, anchor, alpha and
         * back-reference tag.
         */
        com.huawei.hms.maps.model.Marker addHMSMarkerOnMap() {
            final Bitmap bitmap = markersImages.get(this.forecastSymbols[currentSelectedDay]);
            com.huawei.hms.maps.model.Marker marker = huaweiMap.addMarker(new MarkerOptions()
                    .position(this.hmsLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .title(this.name)
                    .anchorMarker(.5f, .5f)
                    .alpha(0.8f));
            marker.setTag(this);
            return marker;
        }

        @Override
        public boolean equals(@Nullable Object another) {
            return another instanceof LocationMarker && this.lid == ((LocationMarker) another).lid;
        }

        @Override
        public int compareTo(LocationMarker other) {
            // Orders by ascending lid, so loadForecastsForLocations sends ids sorted; for example,
            // lids 12, 5 and 40 go out as 5, 12, 40.
            return this.lid - other.lid;
        }
    }

    /**
     * Common state for a pending forecast request. requestedZoomLevel records the level current
     * when the request was built, so a response adds markers to that level's list; isStopped lets
     * the response handler drop a reply that arrives after the level changed.
     */
    private abstract class BaseForecastRequest implements WSManager.WSManagerListener {

        int requestedZoomLevel;
        boolean isStopped = false;

        abstract void startRequest();
        abstract void stopRequest();
    }

    private class BatchForecastRequest extends BaseForecastRequest implements WSManager.WSManagerListener {

        private ArrayList<LocationMarker> locationList;

        BatchForecastRequest(ArrayList<LocationMarker> locationList, int zoom) {

            super();

            this.locationList = locationList;
            this.requestedZoomLevel = zoom;
        }

        @Override
        void startRequest() {

            // Each location is flagged as loaded before the call, so a camera-idle event while the
            // request is pending will not put it in a second batch.
            ArrayList<Integer> lidList = new ArrayList<>();

            for (LocationMarker l : locationList) {
                lidList.add(l.lid);
                l.isLoaded = true;
            }

            (new WSManager(getContext(), this)).getSituationsDaily(lidList, 0);
        }

        @Override
        void stopRequest() {

            // Clearing isLoaded lets loadForecast pick these locations again in a later batch, and
            // the isStopped flag turns a late response into a no-op.
            isStopped = true;

            for (LocationMarker l : locationList)
                l.isLoaded = false;
        }

        @Override
        public void onWSResponse(Object response) {

            // A response for a stopped request adds no markers; onCameraIdle has already dropped
            // the request from currentForecastRequest.
            if (isStopped)
                return;

            // Responses are matched to locations by lid with a nested loop, so the work grows with
            // the number of returned items times the batch size.
            List<Meteo> list = (List<Meteo>) response;

            for (Meteo meteo : list) {
                for (LocationMarker lm : locationList) {

                    try {
                        if (lm.lid == Integer.parseInt(meteo.getLocalita().get("lid"))) {

                            List<Map<String, String>> dailyList = meteo.getDaily();

                            // Days 0 to 3 are read from the first four daily entries; if the
                            // service returns fewer, get throws and the catch below skips this
                            // location, which then stays flagged as loaded without a marker.
                            lm.forecastSymbols[0] = getMapSymbol(dailyList.get(0));
                            lm.forecastSymbols[1] = getMapSymbol(dailyList.get(1));
                            lm.forecastSymbols[2] = getMapSymbol(dailyList.get(2));
                            lm.forecastSymbols[3] = getMapSymbol(dailyList.get(3));

                            // Locations from LocationsRequest carry only an id and a name, so
                            // their coordinates come from this response; a comma decimal separator
                            // is turned into a dot first, so "45,12" is parsed as 45.12.
                            if (lm.latLng == null) {
                                double lat = Double.parseDouble(meteo.getLocalita().get("lat").replace(",", "."));
                                double lon = Double.parseDouble(meteo.getLocalita().get("lon").replace(",", "."));
                                lm.latLng = new LatLng(lat, lon);
                                double hLat = Double.parseDouble(meteo.getLocalita().get("lat").replace(",", "."));
                                double hLon = Double.parseDouble(meteo.getLocalita().get("lon").replace(",", "."));
                                lm.hmsLatLng = new com.huawei.hms.maps.model.LatLng(hLat, hLon);
                            }

                            // The marker goes into the list of the level the request was made for,
                            // not the current level.
                            if (googleMap != null) {
                                visibleMarkers[requestedZoomLevel].add(lm.addMarkerOnMap());

                            } else if (huaweiMap != null) {
                                visibleMarkers[requestedZoomLevel].add(lm.addHMSMarkerOnMap());
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }

            // A finished request leaves the pending list, so a later level change does not stop
            // it.
            currentForecastRequest.remove(this);
        }

        @Override
        public void onWSConnectionError() {

            // On a connection failure the whole batch is unflagged, so the next camera-idle event
            // requests these locations again.
            for (LocationMarker lm : this.locationList) {
                lm.isLoaded = false;
            }
        }

        @Override
        public void onWSError(Exception e) {

            // Service errors unflag the batch the same way as connection failures.
            for (LocationMarker lm : this.locationList) {
                lm.isLoaded = false;
            }
        }
    }

    /**
     * Finds locations near the camera target for the lowest level, which has no fixed list, and
     * passes the ones not yet known to a batch forecast request.
     */
    private class LocationsRequest implements WSManager.WSManagerListener {

        void startRequest() {
            if(googleMap!= null) {
                LatLng latLng = googleMap.getCameraPosition().target;
                (new WSManager(getContext(), this)).getLocations(
                        latLng.latitude,
                        latLng.longitude,
                        true);
            } else if (huaweiMap!= null){
                com.huawei.hms.maps.model.LatLng hmsLatLng = huaweiMap.getCameraPosition().target;
                (new WSManager(getContext(), this)).getLocations(
                        hmsLatLng.latitude,
                        hmsLatLng.longitude,
                        true);
            }
        }

        @Override
        public void onWSResponse(Object response) {

            // New entries get only a lid and a name, and their coordinates are filled in when the
            // forecast arrives. contains relies on LocationMarker.equals, so a returned id already
            // in lowestLevelLocations is skipped; for example, ids 7 and 9 with 7 already known
            // yield one new entry.
            ArrayList<LocationMarker> newLocations = new ArrayList<>();

            MeteoLocation meteoLocation = (MeteoLocation) response;
            if (meteoLocation.getLocations().size() > 0) {

                for (Map<String, String> location : meteoLocation.getLocations()) {
                    LocationMarker lm = new LocationMarker();
                    lm.lid = Integer.parseInt(location.get("id"));
                    lm.name = location.get("nome");


                    if (!lowestLevelLocations.contains(lm)) {
                        newLocations.add(lm);
                    }
                }

                // Recording the new entries before the forecast call keeps a later
                // nearby-locations response from requesting them again.
                lowestLevelLocations.addAll(newLocations);

                loadForecastsForLocations(newLocations);
            }
        }

        /**
         * Failures are ignored here; the next camera-idle event sends a fresh request.
         */
        @Override
        public void onWSConnectionError() {

        }

        @Override
        public void onWSError(Exception e) {

        }
    }

    /**
     * Starts loading for the current level. Level 3 always asks for nearby locations; levels 0, 1
     * and 2 use the high, medium and low lists and keep only entries inside the visible region
     * that are not yet loaded. It runs on every camera idle, so panning within one level loads
     * just the newly visible locations.
     */
    private void loadForecast() {

        if (currentZoomLevel == 3) {

            (new LocationsRequest()).startRequest();

        } else {

            ArrayList<LocationMarker> levelList = currentZoomLevel == 0 ? highLevelLocations : currentZoomLevel == 1 ? mediumLevelLocations : lowLevelLocations;
            ArrayList<LocationMarker> newLocations = new ArrayList<>();

            if(googleMap != null) {

                com.google.android.gms.maps.model.LatLngBounds newBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                for (LocationMarker lm : levelList) {
                    if (newBounds.contains(lm.latLng) && !lm.isLoaded) {
                        newLocations.add(lm);
                    }
                }

            } else if (huaweiMap != null){
                LatLngBounds newHMSBounds = huaweiMap.getProjection().getVisibleRegion().latLngBounds;
                for (LocationMarker lm : levelList) {
                    if (newHMSBounds.contains(lm.hmsLatLng) && !lm.isLoaded) {
                        newLocations.add(lm);
                    }
                }
            }

            // Nothing new is visible, so no empty batch is sent.
            if (newLocations.size() == 0)
                return;

            loadForecastsForLocations(newLocations);
        }
    }

    /**
     * Resets all four buttons to the theme style, highlights the clicked one and stores its index
     * in currentSelectedDay, then redraws every marker with that day's symbol. Any view other than
     * buttons 0 to 2 counts as day 3.
     */
    private void dayButtonSelected(View v){

        dayButton0.setBackground(ThemeUtils.getForecastItalyButtonDrawable(getContext()));
        dayButton0.setTextColor(ThemeUtils.getTextBaseColor(getContext()));

        dayButton1.setBackground(ThemeUtils.getForecastItalyButtonDrawable(getContext()));
        dayButton1.setTextColor(ThemeUtils.getTextBaseColor(getContext()));

        dayButton2.setBackground(ThemeUtils.getForecastItalyButtonDrawable(getContext()));
        dayButton2.setTextColor(ThemeUtils.getTextBaseColor(getContext()));

        dayButton3.setBackground(ThemeUtils.getForecastItalyButtonDrawable(getContext()));
        dayButton3.setTextColor(ThemeUtils.getTextBaseColor(getContext()));

        TextView _v = dayButton0;

        if (v == dayButton0) {
            currentSelectedDay = 0;
        } else if (v == dayButton1) {
            currentSelectedDay = 1;
            _v = dayButton1;
        } else if (v == dayButton2) {
            currentSelectedDay = 2;
            _v = dayButton2;
        } else {
            currentSelectedDay = 3;
            _v = dayButton3;
        }

        _v.setBackgroundResource(R.drawable.forecast_italy_button_selected);
        _v.setTextColor(Color.WHITE);

        // Each marker is removed and a new one is inserted at the same index, so j stays valid and
        // the list sizes do not change. The add methods always set the tag, so every removed
        // marker gets a replacement.
        for (int i = 0; i < visibleMarkers.length; i++) {

            for (int j = 0; j < visibleMarkers[i].size(); j++){

                if(googleMap != null) {

                    Marker m = (Marker) visibleMarkers[i].get(j);
                    LocationMarker lm = (LocationMarker) m.getTag();
                    m.remove();

                    visibleMarkers[i].remove(j);

                    if(lm != null) {
                        visibleMarkers[i].add(j, lm.addMarkerOnMap());
                    }

                } else if (huaweiMap != null){

                    com.huawei.hms.maps.model.Marker m = (com.huawei.hms.maps.model.Marker) visibleMarkers[i].get(j);
                    LocationMarker lm = (LocationMarker) m.getTag();
                    m.remove();

                    visibleMarkers[i].remove(j);

                    if(lm != null) {
                        visibleMarkers[i].add(j, lm.addHMSMarkerOnMap());
                    }
                }
            }
        }

        // The lowest-level list is emptied after the redraw, so the next nearby-locations response
        // counts every returned location as new.
        this.lowestLevelLocations.clear();
    }

    /**
     * Fills the three fixed levels from two remote-config JSON strings: one holds the "high" and
     * "medium" arrays, the other a "low" array. High and medium share one try, so a parse error or
     * a bad entry stops reading there, and an error in high leaves all of medium unread. The low
     * list is parsed on its own.
     */
    private void initLocations() {

        String jsonHigh = FirebaseRemoteConfigManager.getInstance().getForecastItalyLocationsMap();

        //noinspection TryWithIdenticalCatches
        try {
            JSONObject json = new JSONObject(jsonHigh);

            JSONArray array = json.getJSONArray("high");
            for (int i = 0; i < array.length(); i++) {
                LocationMarker lm = new LocationMarker(array.getJSONObject(i));
                this.highLevelLocations.add(lm);
            }

            array = json.getJSONArray("medium");
            for (int i = 0; i < array.length(); i++) {
                LocationMarker lm = new LocationMarker(array.getJSONObject(i));
                this.mediumLevelLocations.add(lm);
            }
        } catch (JSONException e) {

        }

        String jsonLow = FirebaseRemoteConfigManager.getInstance().getForecastItalyLocationsMapLow();

        //noinspection TryWithIdenticalCatches
        try {
            JSONObject json = new JSONObject(jsonLow);

            JSONArray array = json.getJSONArray("low");
            for (int i = 0; i < array.length(); i++) {
                LocationMarker lm = new LocationMarker(array.getJSONObject(i));
                this.lowLevelLocations.add(lm);
            }
        } catch (JSONException e) {

        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A serialized map_position argument, when present, sets the starting camera and map type
        // used in onMapReady.
        View v = inflater.inflate(R.layout.fragment_forecast_italy, container, false);

        if(getArguments() != null && getArguments().containsKey("map_position")) {
            startMapPosition = (RadarMapsNewFragment.MapPosition)getArguments().getSerializable("map_position");
            isStartWithMapPosition = true;
        }

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "forecast.italy");

        progressBar = v.findViewById(R.id.progressBar);
        dayButton0 = v.findViewById(R.id.forecast_day_button_0);
        dayButton0.setOnClickListener(v1 -> dayButtonSelected(v1));

        // Button 0 keeps its layout label. Buttons 1 to 3 get the dates one, two and three days
        // from now, stored in dayButtonDates slots 0 to 2, one index below their button number.
        Calendar calendar = Calendar.getInstance();

        dayButton1 = v.findViewById(R.id.forecast_day_button_1);
        dayButton1.setBackground(ThemeUtils.getForecastItalyButtonDrawable(getContext()));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        dayButtonDates[0] = calendar.getTime();
        dayButton1.setOnClickListener(v12 -> dayButtonSelected(v12));

        dayButton2 = v.findViewById(R.id.forecast_day_button_2);
        dayButton2.setBackground(ThemeUtils.getForecastItalyButtonDrawable(getContext()));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        dayButtonDates[1] = calendar.getTime();
        dayButton2.setOnClickListener(v13 -> dayButtonSelected(v13));

        dayButton3 = v.findViewById(R.id.forecast_day_button_3);
        dayButton3.setBackground(ThemeUtils.getForecastItalyButtonDrawable(getContext()));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        dayButtonDates[2] = calendar.getTime();
        dayButton3.setOnClickListener(v14 -> dayButtonSelected(v14));

        // Full weekday labels are tried first; after layout the listener measures them and falls
        // back to the abbreviated pattern if any of them overflows.
        applyDayLabels(DAY_LABEL_FORMAT_FULL);
        dayButton1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes before the button has a width are skipped, and the listener
                // removes itself after the first measured pass, so the check runs once.
                if (dayButton1.getWidth() == 0)
                    return;
                dayButton1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!dayLabelsFit()) {
                    applyDayLabels(DAY_LABEL_FORMAT_SHORT);
                }
            }
        });

        return v;
    }

    /**
     * Writes the labels of buttons 1 to 3 from the stored dates with the given pattern.
     */
    private void applyDayLabels(String pattern) {
        dayButton1.setText(formatDayLabel(dayButtonDates[0], pattern));
        dayButton2.setText(formatDayLabel(dayButtonDates[1], pattern));
        dayButton3.setText(formatDayLabel(dayButtonDates[2], pattern));
    }

    /**
     * Formats in the default locale and upper-cases the first character, because some locales give
     * weekday names in lowercase.
     */
    private String formatDayLabel(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String formatted = sdf.format(date);
        return formatted.substring(0, 1).toUpperCase() + formatted.substring(1);
    }

    /**
     * A label fits when its measured text width is no larger than the view width minus left and
     * right padding. One overflowing label makes the result false, so all three labels switch
     * format together.
     */
    private boolean dayLabelsFit() {
        TextView[] labels = {dayButton1, dayButton2, dayButton3};
        for (TextView label : labels) {
            int available = label.getWidth()
                    - label.getPaddingLeft()
                    - label.getPaddingRight();
            if (label.getPaint().measureText(label.getText().toString()) > available) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns on the location layer only with fine or coarse location permission; a
     * SecurityException from the map is swallowed and leaves the layer off.
     */
    @SuppressLint("MissingPermission")
    private void enableMyLocation() {
        if(hasLocationPermission()){
            try {
                if(googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                } else if (huaweiMap != null) {
                    huaweiMap.setMyLocationEnabled(true);
                }
            } catch (java.lang.SecurityException ignored) {}
        }
    }

    /**
     * Returns false while the fragment has no context; either permission level is enough.
     */
    private boolean hasLocationPermission() {

        if (getContext() == null)
            return false;

        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops camera animation, clears all drawn markers, pauses the child map fragment and hides
     * its view. The branch follows which service is available, with Google first, matching the
     * choice in insertFragmentMap.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (ServicesAvailability.isGoogleServicesAvailable(getContext())){
            if(googleMap != null) {
                googleMap.stopAnimation();
                googleMap.clear();
            }
            if (supportMapFragment != null) {
                supportMapFragment.onPause();
                if (supportMapFragment.getView() != null) {
                    supportMapFragment.getView().setVisibility(View.GONE);
                }
            }
        } else if (ServicesAvailability.isHuaweiServicesAvailable(getContext())){
            if (huaweiMap != null){
                huaweiMap.stopAnimation();
                huaweiMap.clear();
            }
            if (hmsSupportMapFragment != null) {
                hmsSupportMapFragment.onPause();
                if (hmsSupportMapFragment.getView() != null) {
                    hmsSupportMapFragment.getView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Resumes and shows the child map and requests the map again; the resulting onMapReady
     * rebuilds the lists, icons and camera, so markers cleared in onPause are loaded again on the
     * next camera idle.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (supportMapFragment != null) {
            supportMapFragment.onResume();
            if (supportMapFragment.getView() != null) {
                supportMapFragment.getView().setVisibility(View.VISIBLE);
                initMap();
            }
        } else if(hmsSupportMapFragment != null) {
            hmsSupportMapFragment.onResume();
            if (hmsSupportMapFragment.getView() != null) {
                hmsSupportMapFragment.getView().setVisibility(View.VISIBLE);
                initMap();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        insertFragmentMap();
    }

    /**
     * Creates the child map fragment for the available service, reusing an existing one, and
     * places it in the map container; commit failures are swallowed. initMap then asks that
     * fragment for its map.
     */
    private void insertFragmentMap() {
        if (ServicesAvailability.isGoogleServicesAvailable(getContext())){
            if (supportMapFragment == null) {
                supportMapFragment = new com.google.android.gms.maps.SupportMapFragment();
            }
            try {
                getChildFragmentManager().beginTransaction().replace(R.id.map, supportMapFragment).commit();
            } catch (Exception e) {
            }
        } else if (ServicesAvailability.isHuaweiServicesAvailable(getContext())){
            if (hmsSupportMapFragment == null){
                hmsSupportMapFragment = new com.huawei.hms.maps.SupportMapFragment();
            }
            try {
                getChildFragmentManager().beginTransaction().replace(R.id.map, hmsSupportMapFragment).commit();
            } catch (Exception e){
            }
        }
        initMap();
    }

    /**
     * Reports the camera target and zoom so another screen can take over the view; returns null
     * before any map is ready.
     */
    @Override
    public RadarMapsNewFragment.MapPosition getActualMapCameraPosition() {
        if(googleMap!= null) {
            CameraPosition camera = googleMap.getCameraPosition();
            return new RadarMapsNewFragment.MapPosition(camera.target.latitude, camera.target.longitude, camera.zoom);
        } else if (huaweiMap!=null){
            com.huawei.hms.maps.model.CameraPosition camera = huaweiMap.getCameraPosition();
            return new RadarMapsNewFragment.MapPosition(camera.target.latitude, camera.target.longitude, camera.zoom);
        }
        return null;
    }

    /**
     * Zooms to the last known user location at the maximum zoom of 12; with no location nothing
     * happens. The wider camera-target bounds are set first, so the target is not limited to the
     * smaller start bounds. The next camera idle sees zoom 12, above 10.5, and switches to level
     * 3.
     */
    @Override
    public void setMapCenterOnUserLocation(){

        Location location = LocationManager.getInstance().getCurrentLocation();

        if( location != null){

            if(googleMap != null) {
                googleMap.setLatLngBoundsForCameraTarget(zoomedMapBounds);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM_LEVEL_1);
                googleMap.animateCamera(cameraUpdate);
            } else if (huaweiMap!= null){
                huaweiMap.setLatLngBoundsForCameraTarget(hmsZoomedMapBounds);
                com.huawei.hms.maps.CameraUpdate cameraUpdate = com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(new com.huawei.hms.maps.model.LatLng(location.getLatitude(), location.getLongitude()), ZOOM_LEVEL_1);
                huaweiMap.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * Registers this fragment for the map-ready callback; the Google fragment is preferred when
     * both exist.
     */
    private void initMap() {
        if(supportMapFragment != null) {
            supportMapFragment.getMapAsync(this);
        } else if (hmsSupportMapFragment != null) {
            hmsSupportMapFragment.getMapAsync(this);
        }
    }

    /**
     * Recreates every level list, the pending-request list and the four marker lists, then parses
     * the fixed levels again, so each map-ready call starts from empty state.
     */
    private void loadMapAfterReady() {

        this.highLevelLocations = new ArrayList<>();
        this.mediumLevelLocations = new ArrayList<>();
        this.lowLevelLocations = new ArrayList<>();
        this.lowestLevelLocations = new ArrayList<>();
        this.currentForecastRequest = new ArrayList<>();
        this.visibleMarkers = new ArrayList[4];
        for (int i = 0; i < visibleMarkers.length; i++) {
            this.visibleMarkers[i] = new ArrayList<>();
        }

        initLocations();

        // Decodes icons ahead of time for the symbol keys "1" to "40" and "101" to "140", 80
        // bitmaps requested at 40 by 40. They are keyed by the decimal string the forecast symbol
        // uses, so a symbol outside these ranges finds no bitmap.
        this.markersImages = new HashMap<>();
        for (int i = 1; i < 41; i++) {
            this.markersImages.put("" + i, Dips.decodeSampledBitmapFromResource(getResources(), MeteoResourceUtil.getWeatherIcon(getContext(), "" + i), 40, 40));
        }
        for (int i = 101; i < 141; i++) {
            this.markersImages.put("" + i, Dips.decodeSampledBitmapFromResource(getResources(), MeteoResourceUtil.getWeatherIcon(getContext(), "" + i), 40, 40));
        }
    }

    /**
     * Stores the map, builds state and configures the map. Zoom is limited to 5.3–12, camera idle
     * is routed to this fragment, and two target bounds are built: the smaller for level 0 and the
     * larger for the rest. The camera starts at the passed position and map type, or at a fixed
     * centre at zoom 5.3. No markers are drawn here; they load from onCameraIdle. Setup errors are
     * swallowed, and the progress view is hidden either way.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        googleMap = map;

        loadMapAfterReady();

        enableMyLocation();

        try {
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setOnCameraIdleListener(this);
            googleMap.setMaxZoomPreference(ZOOM_LEVEL_1);
            googleMap.setMinZoomPreference(ZOOM_LEVEL_5);
            startMapBounds = new com.google.android.gms.maps.model.LatLngBounds(new LatLng(38.998008, 8.84085), new LatLng(44.522621, 16.3951));
            zoomedMapBounds = new com.google.android.gms.maps.model.LatLngBounds(new LatLng(35.449304, 5.335301), new LatLng(48.007071, 19.123668));

            CameraUpdate cameraUpdate;
            if(isStartWithMapPosition) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(startMapPosition.latitude, startMapPosition.longitude), startMapPosition.zoom);
                changeMapType(startMapPosition.mapType);
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(41.90278244018555, 12.496365547180176), ZOOM_LEVEL_5);
            }

            googleMap.moveCamera(cameraUpdate);
        } catch (Exception e) {
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * HMS counterpart of the Google setup, which also hides the zoom controls.
     */
    @Override
    public void onMapReady(HuaweiMap map) {

        huaweiMap = map;

        loadMapAfterReady();

        enableMyLocation();

        try {
            huaweiMap.getUiSettings().setMyLocationButtonEnabled(false);
            huaweiMap.getUiSettings().setMapToolbarEnabled(false);
            huaweiMap.getUiSettings().setZoomControlsEnabled(false);
            huaweiMap.setOnCameraIdleListener(this);
            huaweiMap.setMaxZoomPreference(ZOOM_LEVEL_1);
            huaweiMap.setMinZoomPreference(ZOOM_LEVEL_5);
            hmsStartMapBounds = new LatLngBounds(new com.huawei.hms.maps.model.LatLng(38.998008, 8.84085), new com.huawei.hms.maps.model.LatLng(44.522621, 16.3951));
            hmsZoomedMapBounds = new LatLngBounds(new com.huawei.hms.maps.model.LatLng(35.449304, 5.335301), new com.huawei.hms.maps.model.LatLng(48.007071, 19.123668));

            com.huawei.hms.maps.CameraUpdate hmsCameraUpdate;
            if(isStartWithMapPosition) {
                hmsCameraUpdate = com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(new com.huawei.hms.maps.model.LatLng(startMapPosition.latitude, startMapPosition.longitude), startMapPosition.zoom);
                changeMapType(startMapPosition.mapType);
            } else {

                hmsCameraUpdate = com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(new com.huawei.hms.maps.model.LatLng(41.90278244018555, 12.496365547180176), ZOOM_LEVEL_5);
            }
            huaweiMap.moveCamera(hmsCameraUpdate);
        } catch (Exception e) {

        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs whenever the camera stops moving and drives all loading and clearing of markers.
     */
    @Override
    public void onCameraIdle() {

        // Calcola il livello di zoom
        float zoom = googleMap!=null?googleMap.getCameraPosition().zoom:huaweiMap!=null?huaweiMap.getCameraPosition().zoom:ZOOM_LEVEL_5;
        // Levels: zoom in [5.3, 6.7) gives 0, [6.7, 8.5) gives 1, [8.5, 10.5] gives 2, and
        // anything else, including above 10.5, gives 3. For example, zoom 9.0 gives 2 and zoom
        // 11.0 gives 3. With no map the zoom defaults to 5.3, which gives level 0.
        int newLevel;

        if (zoom >= ZOOM_LEVEL_5 && zoom < ZOOM_LEVEL_4) {
            newLevel = 0;
        } else if (zoom >= ZOOM_LEVEL_4 && zoom < ZOOM_LEVEL_3) {
            newLevel = 1;
        } else if (zoom >= ZOOM_LEVEL_3 && zoom <= ZOOM_LEVEL_2) {
            newLevel = 2;
        } else {
            newLevel = 3;
        }

        // On a level change, pending batches are stopped and dropped and the target bounds switch.
        // Markers of deeper levels are removed and their locations unflagged, while shallower
        // levels keep their markers. For example, going from zoom 9 to 6 (level 2 to 0) removes
        // lists 1 to 3, while going from 6 to 9 removes only list 3.
        if(newLevel != this.currentZoomLevel) {

            for (BaseForecastRequest bfr : this.currentForecastRequest) {
                bfr.stopRequest();
            }

            this.currentForecastRequest.clear();
            this.currentZoomLevel = newLevel;

            if(this.currentZoomLevel == 0){
                if(googleMap!= null) {
                    googleMap.setLatLngBoundsForCameraTarget(startMapBounds);
                } else if (huaweiMap != null){
                    huaweiMap.setLatLngBoundsForCameraTarget(hmsStartMapBounds);
                }
            } else {
                if(googleMap!= null) {
                    googleMap.setLatLngBoundsForCameraTarget(zoomedMapBounds);
                } else if (huaweiMap != null){
                    huaweiMap.setLatLngBoundsForCameraTarget(hmsZoomedMapBounds);
                }
            }

            for (int i = newLevel + 1; i < 4; i++) {

                for (Object m : visibleMarkers[i]) {

                    if(googleMap != null) {

                        LocationMarker lm = (LocationMarker) ((Marker) m).getTag();

                        if (lm != null) {
                            lm.isLoaded = false;
                        }

                        ((Marker) m).remove();
                    } else if (huaweiMap != null) {

                        LocationMarker lm = (LocationMarker) ((com.huawei.hms.maps.model.Marker) m).getTag();

                        if (lm != null) {
                            lm.isLoaded = false;
                        }

                        ((com.huawei.hms.maps.model.Marker) m).remove();
                    }
                }

                visibleMarkers[i].clear();
            }

            // The lowest-level list is emptied on every level change, so entering level 3 again
            // treats every nearby location as new.
            this.lowestLevelLocations.clear();
        }

        // Runs on every idle, not only on level changes, so panning loads newly visible locations.
        loadForecast();
    }

    /**
     * Sorts the given list in place by lid, registers the batch as pending under the current level
     * and sends it.
     */
    private void loadForecastsForLocations(ArrayList<LocationMarker> locations) {

        Collections.sort(locations);

        BatchForecastRequest bfr = new BatchForecastRequest(locations, this.currentZoomLevel);
        this.currentForecastRequest.add(bfr);
        bfr.startRequest();
    }

    /**
     * Prefers the map-specific symbol simbolo_cartina and falls back to simbolo when that key is
     * missing or empty.
     */
    private static String getMapSymbol(Map<String, String> situation) {
        final String mapSymbol = situation.get("simbolo_cartina");
        return (mapSymbol == null || mapSymbol.isEmpty()) ? situation.get("simbolo") : mapSymbol;
    }
}
