/*
 * Shows an animated sequence of weather or air-quality overlays on either a Google or a Huawei
 * map, hosted in a child map fragment picked by which services are available. For the radar and
 * cloud types, the frames come from RadarMetadata fetched through RetrofitManager and are drawn as
 * URL tile overlays. For the other types, 24 hourly frames are downloaded as bitmaps with Glide on
 * a background thread and drawn as ground overlays over a fixed box. Startup runs onViewCreated,
 * initTileType, insertFragmentMap, getMapAsync and onMapReady, and the first onCameraIdle then
 * calls prefetch, which adds each frame hidden (transparency 1) and keyed by timestamp in layers.
 * A Timer then calls changeTilePosition every 700 ms, which on the UI thread reveals the current
 * frame and hides the previous one, while listeners hear of map readiness, layer changes, play,
 * pause and position.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapsInitializer;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.MapCrashGuard;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.RetrofitManager;
import com.calterel.android.calterel.model.radar.RadarBoundingBox;
import com.calterel.android.calterel.model.radar.RadarMetadata;
import com.calterel.android.calterel.model.radar.RadarTileInfo;
import com.calterel.android.calterel.services.ServicesAvailability;
import com.calterel.android.calterel.utils.GMSCachingUrlTileProvider;
import com.calterel.android.calterel.utils.HMSCachingUrlTileProvider;
import com.calterel.android.calterel.utils.TileUrlUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the ready and camera callbacks of both map SDKs, so the same instance serves
 * whichever child map fragment insertFragmentMap created; map calls generally try googleMap first
 * and huaweiMap second.
 */
public class OverlayTileRadarMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, com.huawei.hms.maps.OnMapReadyCallback, HuaweiMap.OnCameraMoveStartedListener, HuaweiMap.OnCameraIdleListener {

    private static final String TAG = "OverlayTileRadarMapFrag";

    /**
     * Tile type codes. Types 1, 8 and 9 use server tile overlays and radar metadata, while types 2
     * to 7 use hourly bitmaps from TileUrlUtils drawn as ground overlays.
     */
    public static final int TILE_TYPE_RADAR = 1;
    public static final int TILE_TYPE_O3 = 2;
    public static final int TILE_TYPE_NO2 = 3;
    public static final int TILE_TYPE_SO2 = 4;
    public static final int TILE_TYPE_CO = 5;
    public static final int TILE_TYPE_PM10 = 6;
    public static final int TILE_TYPE_PM25 = 7;
    public static final int TILE_TYPE_CLOUDS = 8;
    public static final int TILE_TYPE_RADAR_CLOUDS = 9;

    /**
     * Active tile type, set before the view is created with setTileType or changed later with
     * changeTileType, which reloads the frames.
     */
    private int tileType;
    private GoogleMap googleMap;
    private GeoJsonLayer geoJsonLayer;
    private boolean isGeoJsonLayerVisible;
    private boolean isGeoJsonLayerLoading;
    private HuaweiMap huaweiMap;
    private SupportMapFragment supportMapFragment;
    private com.huawei.hms.maps.SupportMapFragment hmsSupportMapFragment;

    /**
     * When true, prefetch adds only the overlay of latestRadarTimestamp (plus its satellite
     * overlay) instead of the whole series.
     */
    private boolean showOnlyLatestRadarTile = false;
    /**
     * Transparency given to the visible radar frame, computed as 1 minus the metadata's radar
     * alpha; it is 0 (fully opaque) until metadata arrives. satelliteTransparency works the same
     * way for satellite frames.
     */
    private float radarTransparency = 0;
    private float satelliteTransparency = 0;

    /**
     * Timestamp strings of the frames in display order; indexes into this list are the frame
     * positions used by changeTile, changeTilePosition and the listeners, and its values are the
     * keys into layers.
     */
    private ArrayList<String> timestamps = new ArrayList<>();
    private ArrayList<String> secondaryTimestamps = new ArrayList<>();
    /**
     * Index of the next frame changeTilePosition will show; it may equal timestamps.size(), which
     * changeTilePosition wraps to the loop restart index.
     */
    private int animationPosition = 0;
    /**
     * RadarTileInfo list the timestamps were built from, read by index in prefetch, so it must be
     * at least as long as timestamps.
     */
    private ArrayList<RadarTileInfo> tileInfos = null;
    /**
     * Satellite series used as the lower layer for TILE_TYPE_RADAR_CLOUDS, set from the metadata
     * whenever the metadata holds satellite infos.
     */
    private ArrayList<RadarTileInfo> secondaryTileInfos = null;
    /**
     * Timestamps from the last successful request, with radarTimestampsType recording which tile
     * type fetched them, so initTileType can skip a new request.
     */
    private ArrayList<String> radarTimestamps = null;
    private int radarTimestampsType;
    private RadarMetadata radarMetadata;
    /**
     * Set by the map's first OnMapLoaded callback; startAnimation polls it every 100 ms before
     * starting the timer.
     */
    private boolean isMapFirstRenderDone = false;
    /**
     * Set when the camera moves by gesture, or when setCenterMapWithAnimation runs while no
     * animation is running; playStopAnimation then re-shows the current frame instead of starting,
     * and only startAnimation clears it.
     */
    private boolean isStopAnimationFromUserGesture = false;
    private float initialZoom;
    /**
     * True from the moment startAnimation creates the timer until stopAnimation cancels it.
     */
    private boolean isAnimationStarted;
    /**
     * True until a prefetch runs, and again once onPause has cleared the map. The next
     * onCameraIdle uses it to start prefetching.
     */
    private boolean firstLoad = true;
    /**
     * Delay in milliseconds between animation frames; a pass over 10 frames takes 7 seconds.
     */
    private final long ANIMATION_INTERVAL = 700;

    /**
     * Frame overlays keyed by timestamp string. Values are TileOverlay or GroundOverlay objects of
     * either map SDK, so each use checks the type or casts by tile type. Only clearCache empties
     * it.
     */
    private  volatile ConcurrentHashMap<String, Object> layers = new ConcurrentHashMap<>();
    /**
     * Satellite overlays for TILE_TYPE_RADAR_CLOUDS. In the full prefetch they are keyed by the
     * satellite info's own timestamp, while lookups use the primary timestamp, so a frame finds
     * its satellite overlay only when both series carry the same string.
     */
    private  volatile  ConcurrentHashMap<String, Object> secondaryLayers = new ConcurrentHashMap<>();
    /**
     * Executor of the running bitmap download for hourly types. prefetch shuts it down before
     * starting a new one, and its task sets it back to null when the task ends.
     */
    private  ExecutorService prefetchExecutor = null;

    /**
     * Last entry that is not a forecast in the active radar or satellite series, set in
     * initTileType's network callback; it marks the single frame shown in single-frame mode and is
     * passed to MapListener.
     */
    private RadarTileInfo latestRadarTimestamp;

    /**
     * Non-null while an animation runs; startAnimation checks it to refuse a second timer.
     */
    private Timer animationTimer;

    private AnimationListener animationListener;
    private MapListener mapListener;


    /**
     * Removes every overlay in layers and secondaryLayers from the map, then empties both maps, so
     * no entry refers to an overlay that is already gone.
     */
    private synchronized void clearCache() {
        // Collects the overlays of both maps into one list so a single loop can remove them from
        // the map.
        ArrayList<Object> overlays = new ArrayList<>(this.layers.values());
        overlays.addAll(this.secondaryLayers.values());
        for (Object o : overlays) {
            if (o != null) {
                if (o instanceof TileOverlay) {
                    ((TileOverlay) o).remove();
                } else if (o instanceof GroundOverlay) {
                    ((GroundOverlay) o).remove();
                } else if (o instanceof com.huawei.hms.maps.model.TileOverlay) {
                    ((com.huawei.hms.maps.model.TileOverlay) o).remove();
                } else if (o instanceof com.huawei.hms.maps.model.GroundOverlay) {
                    ((com.huawei.hms.maps.model.GroundOverlay) o).remove();
                }
        }
    }
        // Both maps are emptied after removal, so later lookups by timestamp return null rather
        // than an overlay that has already been removed.
        layers.clear();
        secondaryLayers.clear();
    }

    /**
     * Restituisce l'indice dal quale riavviare il loop
     * in base a getTimelineLoopAt() dei metadati radar.
     */
    private int getLoopRestartPosition() {
        if (radarMetadata != null && radarMetadata.getTimelineLoopAt() != null) {
            int index = radarMetadata.getTimelineLoopAt().getIndex();

            // Example: with 12 timestamps, a loop index of 6 restarts at the seventh frame, while
            // an index of 12 or -1 falls back to 0.
            if (index >= 0 && index < timestamps.size()) {
                return index;
            }
        }

        return 0; // fallback sicuro
    }



    /**
     * Parses the R.raw.europe GeoJSON borders on a one-off background thread, gives polygon edges
     * width 3 in gray, then attaches the layer on the main thread. isGeoJsonLayerLoading stops
     * onCameraIdle from starting a second load while this one runs.
     */
    private void loadGeoJsonLayerAsync() {
        isGeoJsonLayerLoading = true;
        ExecutorService bg = Executors.newSingleThreadExecutor();
        bg.submit(() -> {
            try {
                GeoJsonLayer layer = new GeoJsonLayer(googleMap, R.raw.europe, getContext());
                layer.getDefaultPolygonStyle().setStrokeWidth(3);
                layer.getDefaultPolygonStyle().setStrokeColor(Color.GRAY);
                // The layer is attached through the main looper because map objects are changed on
                // the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    isGeoJsonLayerLoading = false;
                    // If the fragment was detached in the meantime, the parsed layer is dropped
                    // and geoJsonLayer stays as it was.
                    if (!isAdded()) return;
                    geoJsonLayer = layer;
                    // For radar and cloud types, borders show only at zoom 7 or below, the same
                    // threshold onCameraIdle uses, so at zoom 7.5 they are hidden. Other types
                    // always show them.
                    if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {
                        if (getActualMapCenter().zoom > 7) {
                            geoJsonLayer.removeLayerFromMap();
                            isGeoJsonLayerVisible = false;
                } else {
                            geoJsonLayer.addLayerToMap();
                            isGeoJsonLayerVisible = true;
                        }
                    } else {
                        geoJsonLayer.addLayerToMap();
                        isGeoJsonLayerVisible = true;
                    }
                });
            } catch (Exception e) {
                // Clearing the flag on failure lets a later onCameraIdle try again, and
                // geoJsonLayer stays null.
                isGeoJsonLayerLoading = false;
            }
        });
        // shutdown lets the submitted task finish and then ends the thread, so no idle executor is
        // left behind.
        bg.shutdown();
    }

    /**
     * Returns the last satellite entry that is not a forecast, or null when the list is missing or
     * holds only forecasts. Example: for past, past, forecast it returns the second past entry.
     */
    private RadarTileInfo getLatestSecondaryTileInfo() {
        RadarTileInfo latest = null;
        if (secondaryTileInfos != null) {
            for (RadarTileInfo info : secondaryTileInfos) {
                if (!info.isForecast()) {
                    latest = info;
                }
            }
        }
        return latest;
    }

    /**
     * MapCrashGuard decides whether the map starts as normal or terrain.
     */
    private void setDefaultMapType() {
        if (MapCrashGuard.shouldUseNormalMapTypeByDefault()) {
            setTypeNormalMap();
        } else {
            setTypeTerrainMap();
        }
    }

    /**
     * Requests the map from whichever child fragment exists; the result arrives in the matching
     * onMapReady overload.
     */
    private void initMap() {
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(this);
        } else if (hmsSupportMapFragment != null) {
            hmsSupportMapFragment.getMapAsync(this);
        }
    }

    /**
     * Builds the frame timestamps for tileType. It then either inserts the child map (the call
     * from onViewCreated) or, with a map already shown, refreshes borders, camera limits and
     * overlays and notifies mapListener, which must be set because there is no null check. Radar
     * and cloud types fetch metadata unless it is cached, while hourly types compute timestamps
     * locally.
     */
    private void initTileType(boolean insertFragmentMap) {

        // A new list is needed because timestamps may be the same object as radarTimestamps, and
        // the hourly branch below appends to it.
        timestamps = new ArrayList<>();

        if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {

            // Timestamps and tileInfos are reused without a new request while the type needs the
            // same series (satellite for CLOUDS, radar otherwise).
            if (radarTimestamps != null && (radarTimestampsType == TILE_TYPE_CLOUDS) == (tileType == TILE_TYPE_CLOUDS)) {

                // The cached list is shared, not copied. Example: a list cached by RADAR is reused
                // when switching to RADAR_CLOUDS, while switching to CLOUDS triggers a request.
                timestamps = radarTimestamps;

                // On first load the map does not exist yet, so overlays are left to the first
                // onCameraIdle after onMapReady.
                if (insertFragmentMap) {
                    insertFragmentMap();

                } else {

                    // Same zoom-7 border rule as onCameraIdle, applied here because a type change
                    // does not move the camera.
                    if (geoJsonLayer != null) {
                        if (getActualMapCenter().zoom > 7) {
                            geoJsonLayer.removeLayerFromMap();
                            isGeoJsonLayerVisible = false;
                    } else {
                            geoJsonLayer.addLayerToMap();
                            isGeoJsonLayerVisible = true;
                        }
                    }

                    // setMapBoundsLimitForRadar reads radarMetadata, which this branch only
                    // reaches after a request has stored it; mapListener hears of the new list
                    // after the overlays are rebuilt.
                    setMapBoundsLimitForRadar();
                    prefetch();
                    mapListener.onTileLayerChanged(timestamps, latestRadarTimestamp);
                }

            } else {

                // Fetches metadata for tileType. The callback fills the series, then takes the
                // same insert-or-refresh path as the cached branch.
                RetrofitManager retrofitManager = new RetrofitManager();

                retrofitManager.getRadarTiles(new ApiCallback<RadarMetadata>() {
                    @Override
                    public void success(RadarMetadata radarMetadata) {
                        OverlayTileRadarMapFragment.this.radarMetadata = radarMetadata;
                        // Alpha becomes transparency: an alpha of 0.8 gives 0.2, so a frame shown
                        // with it is 80% opaque.
                        radarTransparency = 1 - (float) OverlayTileRadarMapFragment.this.radarMetadata.getAlphaRadar();
                        satelliteTransparency = 1 - (float) OverlayTileRadarMapFragment.this.radarMetadata.getAlphaSatellite();


                        // Radar infos are the series for RADAR and RADAR_CLOUDS; CLOUDS animates
                        // the satellite infos instead.
                        ArrayList<RadarTileInfo> radarTileInfos = OverlayTileRadarMapFragment.this.radarMetadata.getRadarTileInfos();
                        if (tileType == TILE_TYPE_CLOUDS) {
                            radarTileInfos = radarMetadata.getSatelliteInfos();
                        }

                        timestamps = new ArrayList<>();
                        // The loop keeps overwriting latestRadarTimestamp, so it ends on the last
                        // non-forecast entry; for past, past, forecast it holds the second entry.
                        // If every entry is a forecast, it keeps its previous value.
                        for (RadarTileInfo radarTileInfo : radarTileInfos) {
                            timestamps.add("" + radarTileInfo.getTimestamp());
                            if (!radarTileInfo.isForecast()) {
                                latestRadarTimestamp = radarTileInfo;
                            }
                        }
                        // Caching the series together with its type lets initTileType skip this
                        // request next time.
                        radarTimestamps = timestamps;
                        radarTimestampsType = tileType;
                        tileInfos = radarTileInfos;

                        // secondaryTileInfos keeps its previous value when this response has no
                        // satellite infos.
                        if (radarMetadata.getSatelliteInfos() != null) {
                            secondaryTileInfos = radarMetadata.getSatelliteInfos();
                        }



                        if (insertFragmentMap) {
                            insertFragmentMap();

                        } else {

                            if (geoJsonLayer != null) {
                                if (getActualMapCenter().zoom > 7) {
                                    geoJsonLayer.removeLayerFromMap();
                                    isGeoJsonLayerVisible = false;
                        } else {
                                    geoJsonLayer.addLayerToMap();
                                    isGeoJsonLayerVisible = true;
                                }
                            }

                            setMapBoundsLimitForRadar();
                            prefetch();
                            mapListener.onTileLayerChanged(timestamps, latestRadarTimestamp);
                        }
                    }

                    // A failed request leaves timestamps as the empty list made above, and nothing
                    // is inserted or refreshed.
                    @Override
                    public void failure(String s) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }, tileType);
            }

        } else {

            // Hourly types get 24 timestamps, one per hour, starting two hours before now.
            Calendar c = Calendar.getInstance();

            // The H pattern has no zero padding, so hour 9 formats as 9. These strings are both
            // the layers keys and the input to TileUrlUtils.getTileUrl.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-H", Locale.ITALIAN);
            c.add(Calendar.HOUR_OF_DAY, -2);

            // Example: at hour 14 the list runs from hour 12 through hour 11 of the next day.
            for (int i = 0; i < 24; i++) {
                String timestamp = sdf.format(c.getTime());
                timestamps.add(timestamp);
                c.add(Calendar.HOUR_OF_DAY, 1);
            }

            if (insertFragmentMap) {
                insertFragmentMap();
            } else {

                // Hourly types always show borders, so no zoom check is made here.
                if (geoJsonLayer != null) {
                    geoJsonLayer.addLayerToMap();
                    isGeoJsonLayerVisible = true;
                }

                // true applies the Europe camera limits used with the bitmap frames.
                setMapBoundsLimit(true);
                prefetch();
                mapListener.onTileLayerChanged(timestamps, latestRadarTimestamp);
            }
        }
    }

    /**
     * Puts a map fragment into R.id.map, the Google one when its services are available and the
     * Huawei one otherwise, then requests the map. Each fragment object is created once and reused
     * on later calls.
     */
    private void insertFragmentMap() {
        if (ServicesAvailability.isGoogleServicesAvailable(getContext())) {

            if (supportMapFragment == null) {
                supportMapFragment = new SupportMapFragment();
            }

            // commit throws IllegalStateException once the host state is saved; the exception is
            // dropped and initMap still runs.
            try {
                getChildFragmentManager().beginTransaction().replace(R.id.map, supportMapFragment).commit();
            } catch (Exception e) {

            }

        } else if (ServicesAvailability.isHuaweiServicesAvailable(getContext())) {

            if (hmsSupportMapFragment == null) {
                // The Huawei map SDK is initialised with the context once, before its first
                // fragment is created.
                MapsInitializer.initialize(getContext());
                hmsSupportMapFragment = new com.huawei.hms.maps.SupportMapFragment();
            }

            try {
                getChildFragmentManager().beginTransaction().replace(R.id.map, hmsSupportMapFragment).commit();
            } catch (Exception e) {

            }
        }

        // With neither service available, no fragment exists and initMap does nothing.
        initMap();
    }

    /**
     * Rebuilds all overlays for tileType: it stops any animation, cancels a previous bitmap
     * download, removes old overlays and adds new ones hidden, ready for changeTile or
     * changeTilePosition to reveal. Tile types add everything synchronously and report
     * onPrefetchFinished at once, while hourly types download in the background and report after
     * the sixth frame.
     */
    private void prefetch() {

        // Playback stops first because changeTilePosition would otherwise reveal overlays that
        // clearCache is about to remove.
        if (isAnimationStarted) {
            stopAnimation();
        }

        // Cleared here so that onCameraIdle does not prefetch again until onPause sets it back.
        firstLoad = false;

        // shutdown is not awaited. A running download task stops at its next check.
        if (prefetchExecutor != null) {
            prefetchExecutor.shutdown();
            prefetchExecutor = null;
        }

        // Removal comes after the executor is shut down, so a late UI post from the old task sees
        // isShutdown and adds nothing to the emptied maps.
        clearCache();

        if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {

            // Single-frame mode adds only the latest overlay; if latestRadarTimestamp is null, the
            // full series is added instead.
            if (showOnlyLatestRadarTile && latestRadarTimestamp != null) {

                if (googleMap != null && ServicesAvailability.isGoogleServicesAvailable(getContext())) {
                    // Radar tiles sit at zIndex 20 above satellite tiles at 10. Transparency 1
                    // keeps the overlay invisible until revealed, and fadeIn off makes frame
                    // switches instant. RADAR_CLOUDS fetches its primary tiles as TILE_TYPE_RADAR.
                    layers.put("" + latestRadarTimestamp.getTimestamp(), googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new GMSCachingUrlTileProvider(getContext(), tileType == TILE_TYPE_RADAR_CLOUDS ? TILE_TYPE_RADAR : tileType, latestRadarTimestamp.getUrl())).zIndex(20).transparency(1).fadeIn(false)));
                    // Here the satellite overlay is stored under the radar timestamp, which is the
                    // key showLatestRadarTile uses.
                    if (tileType == TILE_TYPE_RADAR_CLOUDS && getLatestSecondaryTileInfo() != null) {
                        secondaryLayers.put("" + latestRadarTimestamp.getTimestamp(), googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new GMSCachingUrlTileProvider(getContext(), TILE_TYPE_CLOUDS, getLatestSecondaryTileInfo().getUrl())).zIndex(10).transparency(1).fadeIn(false)));
                    }

                } else if (huaweiMap != null && ServicesAvailability.isHuaweiServicesAvailable(getContext())) {
                    layers.put("" + latestRadarTimestamp.getTimestamp(), huaweiMap.addTileOverlay(new com.huawei.hms.maps.model.TileOverlayOptions().tileProvider(new HMSCachingUrlTileProvider(getContext(), tileType == TILE_TYPE_RADAR_CLOUDS ? TILE_TYPE_RADAR : tileType, latestRadarTimestamp.getUrl())).zIndex(20).transparency(1).fadeIn(false)));
                    if (tileType == TILE_TYPE_RADAR_CLOUDS && getLatestSecondaryTileInfo() != null) {
                        secondaryLayers.put("" + latestRadarTimestamp.getTimestamp(), huaweiMap.addTileOverlay(new com.huawei.hms.maps.model.TileOverlayOptions().tileProvider(new HMSCachingUrlTileProvider(getContext(), TILE_TYPE_CLOUDS, getLatestSecondaryTileInfo().getUrl())).zIndex(10).transparency(1).fadeIn(false)));
            }
        }
            } else {

            // Keys come from tileInfos at the same index as timestamps, which was built from that
            // list, so changeTile finds each frame by timestamps.get(i).
            for (int i = 0; i < timestamps.size(); i++) {

                final String timestamp = "" + tileInfos.get(i).getTimestamp();
                String radarUrl = tileInfos.get(i).getUrl();

                if (googleMap != null && ServicesAvailability.isGoogleServicesAvailable(getContext())) {
                    int tile = tileType;
                    if (tileType == TILE_TYPE_RADAR_CLOUDS) {
                        tile = TILE_TYPE_RADAR;
                    }
                    layers.put(timestamp, googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new GMSCachingUrlTileProvider(getContext(), tile, radarUrl)).zIndex(20).transparency(1).fadeIn(false)));
                    // Satellite frames are paired with radar frames by index; radar frames beyond
                    // the end of the satellite list get no satellite overlay.
                    if (tileType == TILE_TYPE_RADAR_CLOUDS && secondaryTileInfos != null && i < secondaryTileInfos.size()) {
                        String secondaryTimestamp = "" + secondaryTileInfos.get(i).getTimestamp();
                        String satelliteUrl = secondaryTileInfos.get(i).getUrl();
                        secondaryLayers.put(secondaryTimestamp, googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new GMSCachingUrlTileProvider(getContext(), TILE_TYPE_CLOUDS, satelliteUrl)).zIndex(10).transparency(1).fadeIn(false)));
                    }
                } else if (huaweiMap != null && ServicesAvailability.isHuaweiServicesAvailable(getContext())) {
                    int tile = tileType;
                    if (tileType == TILE_TYPE_RADAR_CLOUDS) {
                        tile = TILE_TYPE_RADAR;
                    }
                    layers.put(timestamp, huaweiMap.addTileOverlay(new com.huawei.hms.maps.model.TileOverlayOptions().tileProvider(new HMSCachingUrlTileProvider(getContext(), tile, radarUrl)).zIndex(20).transparency(1).fadeIn(false)));
                    if (tileType == TILE_TYPE_RADAR_CLOUDS && secondaryTileInfos != null && i < secondaryTileInfos.size()) {
                        String secondaryTimestamp = "" + secondaryTileInfos.get(i).getTimestamp();
                        String satelliteUrl = secondaryTileInfos.get(i).getUrl();
                        secondaryLayers.put(secondaryTimestamp, huaweiMap.addTileOverlay(new com.huawei.hms.maps.model.TileOverlayOptions().tileProvider(new HMSCachingUrlTileProvider(getContext(), TILE_TYPE_CLOUDS, satelliteUrl)).zIndex(10).transparency(1).fadeIn(false)));
                    }
                }
            }
        }

        // Every tile overlay is already on the map at this point, so completion is reported
        // straight away.
        if (animationListener != null) {
            animationListener.onPrefetchFinished();
        }
        } else {
            // The task keeps a local reference so it checks its own executor, not
            // prefetchExecutor, which a newer prefetch may have replaced.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            prefetchExecutor = executor;
        executor.submit(() -> {
            for (int i = 0; i < timestamps.size(); i++) {

                // Stops when a newer prefetch has shut this executor down.
                if (executor.isShutdown()) {
                    return;
                }

                // The loop ends when the fragment is detached, since Glide and runOnUiThread need
                // the context and activity.
                if (getContext() == null || getActivity() == null) {
                    prefetchExecutor = null;
                    return;
                }

                final String timestamp = timestamps.get(i);

                // Glide loads the full-size bitmap using its disk cache, and target.get() blocks
                // this background thread until the bitmap arrives or the load fails.
                FutureTarget<Bitmap> target = Glide.with(getContext()).asBitmap().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).load(TileUrlUtils.getTileUrl(tileType, timestamp)).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                try {

                    Bitmap bitmap = target.get();
                    float transparency = 1;

                    // The first hour is added visible at transparency 0.3 so something shows
                    // before playback; all other hours start hidden.
                    if (i == 0) {
                        transparency = (float) 0.3;
                    }

                    final float finalTransparency = transparency;

                    // Overlays are added on the UI thread; the bitmap and transparency are
                    // captured from this iteration.
                    getActivity().runOnUiThread(() -> {
                        // A newer prefetch may have shut this executor down and cleared the cache
                        // between download and post; returning here keeps old frames off the map.
                        if (executor.isShutdown()) {
                            return;
                        }
                        if (ServicesAvailability.isGoogleServicesAvailable(getContext())) {
                            // Fixed box for every bitmap frame, from about latitude 32.3 to 62.2
                            // and longitude -13.7 to 37.4.
                            LatLngBounds europeBounds = new LatLngBounds(new LatLng(32.29294399954252, -13.728378577367142), new LatLng(62.18922133295728, 37.423965172632855));
                            GroundOverlayOptions newarkMap = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromBitmap(bitmap)).positionFromBounds(europeBounds).transparency(finalTransparency);
                            layers.put(timestamp, googleMap.addGroundOverlay(newarkMap));

                        } else if (ServicesAvailability.isHuaweiServicesAvailable(getContext())) {
                            com.huawei.hms.maps.model.LatLngBounds europeBounds = new com.huawei.hms.maps.model.LatLngBounds(new com.huawei.hms.maps.model.LatLng(32.29294399954252, -13.728378577367142), new com.huawei.hms.maps.model.LatLng(62.18922133295728, 37.423965172632855));
                            com.huawei.hms.maps.model.GroundOverlayOptions newarkMap = new com.huawei.hms.maps.model.GroundOverlayOptions().image(com.huawei.hms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)).positionFromBounds(europeBounds).transparency(finalTransparency);
                            layers.put(timestamp, huaweiMap.addGroundOverlay(newarkMap));
                        }
                    });

                } catch (Exception e) {
                }

                // The log line follows the try, so a failed download is logged too and the loop
                // moves on to the next hour.
                Log.d(TAG, "Downloaded tile  " + timestamp);

                // After the sixth frame (i == 5), onPrefetchFinished fires once on the UI thread
                // while later hours still download; with fewer than six timestamps it never fires.
                if (i == 5) {

                    getActivity().runOnUiThread(() -> {
                        if (animationListener != null) {
                            animationListener.onPrefetchFinished();
                        }
                    });
                }
            }

            // Reached once every timestamp has been handled without shutdown or detachment.
            prefetchExecutor = null;
        });
            }
    }


    /**
     * Camera limits for hourly types, applied to the Google map only. true sets a zoom-dependent
     * target box and a zoom range of 5.3 to 12; false removes both the box and the zoom limits.
     */
    private void setMapBoundsLimit(boolean remove) {

        if (remove) {

            if (googleMap != null) {
                LatLngBounds latLngBounds = null;

                // Above zoom 6.55 the wider box applies (about 36 to 59 north, -9.1 to 30.7 east);
                // at 6.55 or below the narrower one applies (about 42 to 55.2 north, -6.1 to 27.6
                // east). onCameraIdle reapplies this after each move, so crossing 6.55 switches
                // boxes.
                if (googleMap.getCameraPosition().zoom > 6.55) {
                    latLngBounds = new LatLngBounds(new LatLng(36.0013470517671, -9.070175452367142), new LatLng(58.998852102626614, 30.656387047632858));
                } else {
                    latLngBounds = new LatLngBounds(new LatLng(42.024068, -6.130502), new LatLng(55.222745349995925, 27.580215172632858));
                }

                googleMap.setLatLngBoundsForCameraTarget(latLngBounds);
                googleMap.setMinZoomPreference((float) 5.3);
                googleMap.setMaxZoomPreference(12);
            }

        } else {
            if (googleMap != null) {
                googleMap.setLatLngBoundsForCameraTarget(null);
                googleMap.resetMinMaxZoomPreference();
            }
        }
    }

    /**
     * Uses the metadata's bounding box as the camera target limit, or no box when it is absent,
     * then sets the metadata min zoom and a max zoom of 12. Requires radarMetadata to be non-null,
     * and acts only on the Google map.
     */
    private void setMapBoundsLimitForRadar() {

        if (radarMetadata.getBoundingBox() == null) {
            setMapBoundsLimit(false);
        } else {
            RadarBoundingBox radarBoundingBox = radarMetadata.getBoundingBox();
            if (googleMap != null) {
                LatLngBounds latLngBounds = new LatLngBounds(new LatLng(radarBoundingBox.getMinLat(), radarBoundingBox.getMinLon()), new LatLng(radarBoundingBox.getMaxLat(), radarBoundingBox.getMaxLon()));
                googleMap.setLatLngBoundsForCameraTarget(latLngBounds);
            }
        }

        if (googleMap != null) {
            googleMap.setMinZoomPreference((float) radarMetadata.getMinZoom());
            googleMap.setMaxZoomPreference(12);
            // Writes the metadata max zoom, truncated to int, into the static
            // TileUrlUtils.TARGET_ZOOM, which every user of that class shares; 8.9 becomes 8.
            TileUrlUtils.TARGET_ZOOM = (int) radarMetadata.getMaxZoom();
        }
    }


    /**
     * Shows the frame at position on its own: every overlay in both maps is hidden first, then the
     * chosen one is revealed, tile overlays at the metadata transparency and ground overlays at
     * 0.3. Does nothing when the series is empty.
     */
    public void changeTile(int position) {

        if (timestamps == null || timestamps.size() == 0) {
            return;
        }

        for (Object o : layers.values()) {
            if (o instanceof TileOverlay) {
                ((TileOverlay) o).setTransparency(1);
            } else if (o instanceof GroundOverlay) {
                ((GroundOverlay) o).setTransparency(1);
            } else if (o instanceof com.huawei.hms.maps.model.TileOverlay) {
                ((com.huawei.hms.maps.model.TileOverlay) o).setTransparency(1);
            } else if (o instanceof com.huawei.hms.maps.model.GroundOverlay) {
                ((com.huawei.hms.maps.model.GroundOverlay) o).setTransparency(1);
            }
        }
        for (Object o : secondaryLayers.values()) {
            if (o instanceof TileOverlay) {
                ((TileOverlay) o).setTransparency(1);
            } else if (o instanceof GroundOverlay) {
                ((GroundOverlay) o).setTransparency(1);
            } else if (o instanceof com.huawei.hms.maps.model.TileOverlay) {
                ((com.huawei.hms.maps.model.TileOverlay) o).setTransparency(1);
            } else if (o instanceof com.huawei.hms.maps.model.GroundOverlay) {
                ((com.huawei.hms.maps.model.GroundOverlay) o).setTransparency(1);
            }
        }

        // Positions past the end wrap to 0; with 10 frames, 10 or 15 shows frame 0.
        if (position >= timestamps.size()) {
            position = 0;
        }


        if (layers.get(timestamps.get(position)) != null) {

            Object o = layers.get(timestamps.get(position));

            if (o instanceof TileOverlay) {
                ((TileOverlay) o).setTransparency(radarTransparency);
            } else if (o instanceof GroundOverlay) {
                ((GroundOverlay) o).setTransparency((float) 0.3);
            } else if (o instanceof com.huawei.hms.maps.model.TileOverlay) {
                ((com.huawei.hms.maps.model.TileOverlay) o).setTransparency(radarTransparency);
            } else if (o instanceof com.huawei.hms.maps.model.GroundOverlay) {
                ((com.huawei.hms.maps.model.GroundOverlay) o).setTransparency((float) 0.3);
            }
        }

        // The satellite lookup uses the primary timestamp, so only satellite overlays stored under
        // that same string are revealed.
        if (secondaryLayers.get(timestamps.get(position)) != null) {

            Object o = secondaryLayers.get(timestamps.get(position));

            if (o instanceof TileOverlay) {
                ((TileOverlay) o).setTransparency(satelliteTransparency);
            } else if (o instanceof GroundOverlay) {
                ((GroundOverlay) o).setTransparency((float) 0.3);
            } else if (o instanceof com.huawei.hms.maps.model.TileOverlay) {
                ((com.huawei.hms.maps.model.TileOverlay) o).setTransparency(satelliteTransparency);
            } else if (o instanceof com.huawei.hms.maps.model.GroundOverlay) {
                ((com.huawei.hms.maps.model.GroundOverlay) o).setTransparency((float) 0.3);
            }
        }


        // Records the shown frame itself, so a following changeTilePosition shows it again before
        // advancing.
        animationPosition = position;
    }

    /**
     * Advances playback by one frame. It is called from the timer thread and does its work on the
     * UI thread. animationPosition holds the frame to show, the frame before it is hidden, and
     * afterwards animationPosition points one past the shown frame.
     */
    public void changeTilePosition() {

        if (timestamps == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {

            if (timestamps == null || timestamps.size() == 0) {
                return;
            }

            // Example with 10 frames and loop index 4: position 10 shows frame 4 and hides 9;
            // position 0 shows 0 and hides 9, since previous -1 wraps to the last frame; position
            // 5 shows 5 and hides 4.
            int previous = animationPosition - 1;
            int current = animationPosition;

            if (current >= timestamps.size()) {
                current = getLoopRestartPosition();
            }

            if ((previous < 0) || (previous >= timestamps.size())) {
                previous = timestamps.size() - 1;
            }

            if (googleMap != null) {

                if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {
                    // Overlays are cast by tile type, TileOverlay for tile types and GroundOverlay
                    // for hourly types, matching what prefetch stored.
                    TileOverlay tt = (TileOverlay) layers.get(timestamps.get(current));
                    TileOverlay t = (TileOverlay) layers.get(timestamps.get(previous));

                    if (tt != null) {
                        tt.setTransparency(radarTransparency);
                    }

                    if (t != null) {
                        t.setTransparency(1);
                    }

                    if (tileType == TILE_TYPE_RADAR_CLOUDS) {
                        TileOverlay satelliteTt = (TileOverlay) secondaryLayers.get(timestamps.get(current));
                        TileOverlay satelliteT = (TileOverlay) secondaryLayers.get(timestamps.get(previous));

                        if (satelliteTt != null) {
                            satelliteTt.setTransparency(satelliteTransparency);
                        }

                        if (satelliteT != null) {
                            satelliteT.setTransparency(1);
                        }
                    }

                } else {
                    GroundOverlay tt = (GroundOverlay) layers.get(timestamps.get(current));
                    GroundOverlay t = (GroundOverlay) layers.get(timestamps.get(previous));

                    if (tt != null) {
                        tt.setTransparency((float) 0.3);
                    }

                    if (t != null) {
                        t.setTransparency(1);
                    }
                }

            } else if (huaweiMap != null) {

                if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {
                    com.huawei.hms.maps.model.TileOverlay tt = (com.huawei.hms.maps.model.TileOverlay) layers.get(timestamps.get(current));
                    com.huawei.hms.maps.model.TileOverlay t = (com.huawei.hms.maps.model.TileOverlay) layers.get(timestamps.get(previous));

                    if (tt != null) {
                        tt.setTransparency(radarTransparency);
                    }

                    if (t != null) {
                        t.setTransparency(1);
                    }

                    if (tileType == TILE_TYPE_RADAR_CLOUDS) {
                        com.huawei.hms.maps.model.TileOverlay satelliteTt = (com.huawei.hms.maps.model.TileOverlay) secondaryLayers.get(timestamps.get(current));
                        com.huawei.hms.maps.model.TileOverlay satelliteT = (com.huawei.hms.maps.model.TileOverlay) secondaryLayers.get(timestamps.get(previous));

                        if (satelliteTt != null) {
                            satelliteTt.setTransparency(satelliteTransparency);
                        }

                        if (satelliteT != null) {
                            satelliteT.setTransparency(1);
                        }
                    }

                } else {
                    com.huawei.hms.maps.model.GroundOverlay tt = (com.huawei.hms.maps.model.GroundOverlay) layers.get(timestamps.get(current));
                    com.huawei.hms.maps.model.GroundOverlay t = (com.huawei.hms.maps.model.GroundOverlay) layers.get(timestamps.get(previous));

                    if (tt != null) {
                        tt.setTransparency((float) 0.3);
                    }

                    if (t != null) {
                        t.setTransparency(1);
                    }
                }
            }


            // The listener receives the timestamp and index of the frame now shown.
            if (animationListener != null) {
                animationListener.onPositionChange(timestamps.get(current), current);
            }

            animationPosition = current + 1;
        });
    }

    /**
     * Starts the frame timer, first waiting for the map's first render by retrying every 100 ms. A
     * call made while a timer exists does nothing.
     */
    public void startAnimation() {

        if (!isMapFirstRenderDone) {
            // new Handler() binds to the calling thread's looper, so calls must come from a thread
            // with a looper, such as the UI thread.
            new Handler().postDelayed(this::startAnimation, 100);
            return;
        }

        if (animationTimer != null) {
            return;
        }

        isAnimationStarted = true;
        isStopAnimationFromUserGesture = false;

        if (animationListener != null) {
            // onPlay receives the index of the next frame to be shown.
            animationListener.onPlay(animationPosition);
        }

        animationTimer = new Timer();
        // A delay of 0 shows the first frame at once, then one frame every ANIMATION_INTERVAL ms;
        // TimerTask runs on the Timer's own thread.
        animationTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                changeTilePosition();
            }

        }, 0, ANIMATION_INTERVAL);

    }

    /**
     * Cancels the timer and reports onPause with animationPosition; when no timer runs it does
     * nothing and sends no callback.
     */
    public synchronized void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
            isAnimationStarted = false;
            if (animationListener != null) {
                animationListener.onPause(animationPosition);
            }
        }
    }

    /**
     * Starts the load chain. The child map is inserted once the frame timestamps are known, which
     * for tile types waits on the network.
     */
    @Override
    public void onViewCreated(@NonNull View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTileType(true);
    }

    /**
     * Resumes the child map and, once its view exists, shows the view again and requests the map,
     * so onMapReady reattaches listeners and limits after onPause.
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
        } else if (hmsSupportMapFragment != null) {
            hmsSupportMapFragment.onResume();
            if (hmsSupportMapFragment.getView() != null) {
                hmsSupportMapFragment.getView().setVisibility(View.VISIBLE);
                initMap();
            }
        }
    }

    /**
     * Stops playback, clears the map and hides the child map view. Setting firstLoad makes the
     * next onCameraIdle rebuild the overlays, because clear() removed them from the map while
     * layers still holds them until clearCache runs.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopAnimation();
        firstLoad = true;

        if (ServicesAvailability.isGoogleServicesAvailable(getContext())) {
            if (googleMap != null) {
                googleMap.stopAnimation();
                googleMap.clear();
            }
            if (supportMapFragment != null) {
                supportMapFragment.onPause();
                if (supportMapFragment.getView() != null) {
                    supportMapFragment.getView().setVisibility(View.GONE);
                }
            }
        } else if (ServicesAvailability.isHuaweiServicesAvailable(getContext())) {
            if (huaweiMap != null) {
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
     * Forwards onStop to whichever child map exists.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (supportMapFragment != null) {
            supportMapFragment.onStop();
        } else if (hmsSupportMapFragment != null) {
            hmsSupportMapFragment.onStop();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.overlay_tile_radar_map_view, container, false);
    }

    /**
     * Sets up the Google map: location dot, camera listeners, a one-time first-render flag, camera
     * limits by tile type, the default map type, then mapListener. It runs again after each
     * onResume.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        // setMyLocationEnabled throws SecurityException without location permission; it has its
        // own try so the rest of the setup still runs.
        try {
            this.googleMap.setMyLocationEnabled(true);
        } catch (Exception e) {
        }
        try {
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.setOnCameraMoveStartedListener(this);
            this.googleMap.setOnCameraIdleListener(this);
            // The callback removes itself, so isMapFirstRenderDone is set by the first render
            // only.
            this.googleMap.setOnMapLoadedCallback(() -> {
                isMapFirstRenderDone = true;
                OverlayTileRadarMapFragment.this.googleMap.setOnMapLoadedCallback(null);
            });
            // Tile types use the metadata limits, while hourly types load the GeoJSON borders and
            // the Europe limits. An exception in this block skips the remaining steps in it, but
            // not setDefaultMapType below.
            if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {
                setMapBoundsLimitForRadar();
            } else {
                loadGeoJsonLayerAsync();
                setMapBoundsLimit(true);
            }
        } catch (Exception e) {
        }

        setDefaultMapType();

        // Tells the listener the map is ready, passing the current metadata (null for hourly types
        // unless a request stored it earlier) and the current frame list.
        if (mapListener != null) {
            mapListener.onMapReady(radarMetadata);
            mapListener.onTileLayerChanged(timestamps, latestRadarTimestamp);
        }
    }

    /**
     * Huawei counterpart of the Google onMapReady; it also hides the zoom controls and does not
     * load GeoJSON borders.
     */
    @Override
    public void onMapReady(HuaweiMap huaweiMap) {

        this.huaweiMap = huaweiMap;

        try {
            this.huaweiMap.setMyLocationEnabled(true);
        } catch (Exception e) {
        }

        try {
            this.huaweiMap.getUiSettings().setMyLocationButtonEnabled(false);

            this.huaweiMap.getUiSettings().setZoomControlsEnabled(false);

            this.huaweiMap.setOnCameraMoveStartedListener(this);
            this.huaweiMap.setOnCameraIdleListener(this);
            this.huaweiMap.setOnMapLoadedCallback(() -> {
                isMapFirstRenderDone = true;
                OverlayTileRadarMapFragment.this.huaweiMap.setOnMapLoadedCallback(null);
            });
            // Only hourly types call setMapBoundsLimit, which acts on googleMap alone; tile types
            // set no limits here.
            if (!((tileType == TILE_TYPE_RADAR) || (tileType == TILE_TYPE_CLOUDS) || (tileType == TILE_TYPE_RADAR_CLOUDS))) {
                setMapBoundsLimit(true);
            }

        } catch (Exception e) {
        }

        setDefaultMapType();

        if (mapListener != null) {
            mapListener.onMapReady(radarMetadata);
            mapListener.onTileLayerChanged(timestamps, latestRadarTimestamp);
        }
    }

    /**
     * Animates the camera to the point. When no animation runs, the gesture flag is set, so the
     * next play press re-shows the current frame instead of starting playback.
     */
    public void setCenterMapWithAnimation(float lat, float lon, float zoom) {
        if (!isAnimationStarted) {
            isStopAnimationFromUserGesture = true;
        }
        if (googleMap != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
            googleMap.animateCamera(cu);

        } else if (huaweiMap != null) {
            com.huawei.hms.maps.CameraUpdate cu = com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(new com.huawei.hms.maps.model.LatLng(lat, lon), zoom);
            huaweiMap.animateCamera(cu);
        }
    }

    public void setCenterMap(float lat, float lon, float zoom) {
        setCenterMap(lat, lon, zoom, false, null);
    }

    /**
     * Moves the camera instantly. With setMarker an azure marker titled with title is added;
     * markers are not tracked, so only the clear() in onPause removes them.
     */
    public void setCenterMap(float lat, float lon, float zoom, boolean setMarker, String title) {
        if (googleMap != null) {

            if (setMarker) {
                googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).title(title));
            }

            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
            googleMap.moveCamera(cu);

        } else if (huaweiMap != null) {

            if (setMarker) {
                huaweiMap.addMarker(new com.huawei.hms.maps.model.MarkerOptions().position(new com.huawei.hms.maps.model.LatLng(lat, lon)).icon(com.huawei.hms.maps.model.BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).title(title));
            }

            com.huawei.hms.maps.CameraUpdate cu = com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(new com.huawei.hms.maps.model.LatLng(lat, lon), zoom);
            huaweiMap.moveCamera(cu);
        }
    }

    /**
     * Turns off scroll and zoom gestures and the location dot on whichever map exists.
     */
    @SuppressLint("MissingPermission")
    public void setEyeMenuSettings() {
        if (googleMap != null) {
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.setMyLocationEnabled(false);

        } else if (huaweiMap != null) {
            huaweiMap.getUiSettings().setScrollGesturesEnabled(false);
            huaweiMap.getUiSettings().setZoomGesturesEnabled(false);
            huaweiMap.setMyLocationEnabled(false);
        }
    }

    public void setOnAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }

    public void setOnMapListener(MapListener listener) {
        this.mapListener = listener;
    }

    /**
     * Toggles playback. When stopped after a gesture or setCenterMapWithAnimation, it only
     * re-shows the frame at animationPosition; since only startAnimation clears that flag, later
     * presses keep doing the same.
     */
    public void playStopAnimation() {
        if (!isAnimationStarted) {
            if (isStopAnimationFromUserGesture) {
                changeTile(animationPosition);
            } else {
                startAnimation();
            }
        } else {
            stopAnimation();
        }
    }

    /**
     * Reveals the latest frame and its satellite overlay without hiding other frames; in
     * single-frame mode these are the only overlays prefetch added.
     */
    public void showLatestRadarTile() {
        if (latestRadarTimestamp != null) {
            if (googleMap != null) {
                if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {
                    TileOverlay object = (TileOverlay) layers.get("" + latestRadarTimestamp.getTimestamp());
                    if (object != null) {
                        object.setTransparency(radarTransparency);
                    }
                    if (tileType == TILE_TYPE_RADAR_CLOUDS) {
                        TileOverlay satelliteObject = (TileOverlay) secondaryLayers.get("" + latestRadarTimestamp.getTimestamp());
                        if (satelliteObject != null) {
                            satelliteObject.setTransparency(satelliteTransparency);
                        }
                    }
                }

            } else if (huaweiMap != null) {
                if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {
                    com.huawei.hms.maps.model.TileOverlay object = (com.huawei.hms.maps.model.TileOverlay) layers.get("" + latestRadarTimestamp.getTimestamp());
                    if (object != null) {
                        object.setTransparency(radarTransparency);
                    }
                    if (tileType == TILE_TYPE_RADAR_CLOUDS) {
                        com.huawei.hms.maps.model.TileOverlay satelliteObject = (com.huawei.hms.maps.model.TileOverlay) secondaryLayers.get("" + latestRadarTimestamp.getTimestamp());
                        if (satelliteObject != null) {
                            satelliteObject.setTransparency(satelliteTransparency);
                        }
                    }
                }
            }
        }
    }

    /**
     * Metodo di supporto per impostare il tipo di mappa su NORMALE
     */
    public void setTypeNormalMap() {
        if (googleMap != null) {
            googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
        } else if (huaweiMap != null) {
            huaweiMap.setMapType(1);
        }
    }

    /**
     * Metodo di supporto per impostare il tipo di mappa su SATELLITE
     */
    public void setTypeSatelliteMap() {
        if (googleMap != null) {
            googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
        } else if (huaweiMap != null) {
            huaweiMap.setMapType(2);
        }
    }

    /**
     * Metodo di supporto per impostare il tipo di mappa su TERRENO
     */
    public void setTypeTerrainMap() {
        if (googleMap != null) {
            googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN);
        } else if (huaweiMap != null) {
            huaweiMap.setMapType(3);
        }
    }

    /**
     * Returns the camera target and zoom of the active map, or null before either map is ready;
     * callers that read .zoom directly rely on a map existing.
     */
    public RadarMapsNewFragment.MapPosition getActualMapCenter() {
        if (googleMap != null) {
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            return new RadarMapsNewFragment.MapPosition(cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.zoom);

        } else if (huaweiMap != null) {
            com.huawei.hms.maps.model.CameraPosition cameraPosition = huaweiMap.getCameraPosition();
            return new RadarMapsNewFragment.MapPosition(cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.zoom);
        }
        return null;
    }

    public int getTileType() {
        return tileType;
    }

    /**
     * Stores the type without loading anything; onViewCreated reads it, so it must be set before
     * the view is created.
     */
    public void setTileType(int tileType) {
        this.tileType = tileType;
    }

    /**
     * Switches the type and reloads frames into the existing map; the map and mapListener must
     * already be set.
     */
    public void changeTileType(int tileType) {
        this.tileType = tileType;
        initTileType(false);
    }

    /**
     * Takes effect on the next prefetch.
     */
    public void setShowOnlyLatestRadarTile(boolean showOnlyLatestRadarTile) {
        this.showOnlyLatestRadarTile = showOnlyLatestRadarTile;
    }

    public boolean isAnimationStarted() {
        return isAnimationStarted;
    }

    /**
     * Records the zoom at the start of the move and, for a user gesture while no animation runs,
     * sets the gesture flag; camera moves made by the app leave the flag alone.
     */
    @Override
    public void onCameraMoveStarted(int i) {
        if (googleMap != null) {
            initialZoom = googleMap.getCameraPosition().zoom;

            if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                if (!isAnimationStarted) {
                    isStopAnimationFromUserGesture = true;
                    stopAnimation();
                }
            }
        } else if (huaweiMap != null) {
            initialZoom = huaweiMap.getCameraPosition().zoom;

            // 1: camera moved by a user gesture
            if (i == 1) {
                if (!isAnimationStarted) {
                    isStopAnimationFromUserGesture = true;
                    stopAnimation();
                }
            }
        }
    }

    /**
     * Runs after each camera move: it performs the pending first prefetch, reapplies the
     * zoom-dependent limits for hourly types, and for tile types toggles or lazily loads borders
     * at the zoom-7 threshold.
     */
    @Override
    public void onCameraIdle() {

        if (firstLoad) {
            prefetch();
        }

        if (!(tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS)) {
            setMapBoundsLimit(true);
        }

        if (geoJsonLayer != null) {
            if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {
                // Hide border lines when zoomed in beyond level 7
                if (getActualMapCenter().zoom > 7 && isGeoJsonLayerVisible) {
                    geoJsonLayer.removeLayerFromMap();
                    isGeoJsonLayerVisible = false;
                } else if (getActualMapCenter().zoom <= 7 && !isGeoJsonLayerVisible) {
                    geoJsonLayer.addLayerToMap();
                    isGeoJsonLayerVisible = true;
                }
            }
        } else if (!isGeoJsonLayerLoading && googleMap != null) {
            // GeoJsonLayer was not available at startup: check if it is now.
            if (tileType == TILE_TYPE_RADAR || tileType == TILE_TYPE_CLOUDS || tileType == TILE_TYPE_RADAR_CLOUDS) {
                RadarMapsNewFragment.MapPosition mp = getActualMapCenter();
                if (mp != null && mp.zoom <= 7) {
                    loadGeoJsonLayerAsync();
                }
            }
        }
    }

    /**
     * Playback callbacks: onPlay and onPause receive animationPosition, and onPositionChange the
     * frame now shown. onPrefetchFinished comes directly from prefetch for tile types and from a
     * UI-thread post for hourly types.
     */
    public interface AnimationListener {

        void onPlay(int mapIndex);

        void onPause(int mapIndex);

        void onPrefetchFinished();

        void onPositionChange(String mapTimestamp, int mapIndex);
    }

    /**
     * Map callbacks: onMapReady after each map setup, and onTileLayerChanged after map setup and
     * whenever the frame list is rebuilt.
     */
    public interface MapListener {

        void onMapReady(RadarMetadata radarMetadata);

        void onTileLayerChanged(ArrayList<String> timestamps, RadarTileInfo latestTimestamp);
    }
}
