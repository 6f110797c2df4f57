// Stand-in for the Google Maps SDK com.google.android.gms.maps.GoogleMap: no tiles are drawn; the map keeps its
// camera, map type, markers, tile / ground overlays, polygons, zoom and target limits, UI settings and listeners as
// plain state. Camera moves are applied at once (clamped to the limits) and the camera-idle listener is told on the
// main thread afterwards, as the SDK does when a move ends. Tests read what the map shows (getMarkers, getTileOverlays,
// getGroundOverlays) and tap a marker as a user does (clickMarker); the info window is asked of the adapter as the SDK
// does when it opens (getInfoWindowView).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(@NonNull Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(@NonNull Marker marker);
    }

    public interface InfoWindowAdapter {
        @Nullable
        View getInfoContents(@NonNull Marker marker);

        @Nullable
        View getInfoWindow(@NonNull Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private View mapView;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private final UiSettings uiSettings = new UiSettings();
    private float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;
    private LatLngBounds targetBounds;
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapLoadedCallback onMapLoadedCallback;
    private boolean idlePending;

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    void setMapView(View mapView) {
        this.mapView = mapView;
    }

    private float density() {
        return mapView != null ? mapView.getResources().getDisplayMetrics().density : 1f;
    }

    private CameraPosition constrain(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        LatLng target = position.target;
        if (targetBounds != null && !targetBounds.contains(target)) {
            double lat = Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, target.latitude));
            double lng = Math.max(targetBounds.southwest.longitude, Math.min(targetBounds.northeast.longitude, target.longitude));
            target = new LatLng(lat, lng);
        }
        return new CameraPosition(target, zoom, position.tilt, position.bearing);
    }

    /**
     * Moves take effect at once and no thread check is made here, while the SDK animates over time
     * and requires calls on the main thread.
     */
    private void move(CameraUpdate update) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        camera = constrain(update.move.apply(camera, density()));
        if (!idlePending) {
            idlePending = true;
            main.post(() -> {
                idlePending = false;
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    @NonNull
    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(@NonNull CameraUpdate update) {
        move(update);
    }

    public void animateCamera(@NonNull CameraUpdate update) {
        move(update);
    }

    /**
     * This is empty because every move has already finished, so there is never an animation to
     * stop.
     */
    public void stopAnimation() {
    }

    @NonNull
    public Projection getProjection() {
        int width = mapView != null ? mapView.getWidth() : 0;
        int height = mapView != null ? mapView.getHeight() : 0;
        return new Projection(camera, width, height, density());
    }

    /**
     * This is a fixed value in this stub, while the SDK answers the minimum zoom for the current
     * camera position and map type.
     */
    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /**
     * This is a fixed value in this stub, while the SDK answers the maximum zoom for the current
     * camera position and map type, which can be lower for satellite or terrain.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        if (maxZoom < minZoom) {
            maxZoom = minZoom;
        }
        camera = constrain(camera);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        if (minZoom > maxZoom) {
            minZoom = maxZoom;
        }
        camera = constrain(camera);
    }

    public void resetMinMaxZoomPreference() {
        minZoom = MIN_ZOOM;
        maxZoom = MAX_ZOOM;
    }

    public void setLatLngBoundsForCameraTarget(@Nullable LatLngBounds bounds) {
        targetBounds = bounds;
        camera = constrain(camera);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The flag is only stored here, while the SDK throws SecurityException when location
     * permission has not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @NonNull
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @NonNull
    public Marker addMarker(@NonNull MarkerOptions options) {
        final Marker[] holder = new Marker[1];
        Marker marker = new Marker(options, () -> markers.remove(holder[0]));
        holder[0] = marker;
        markers.add(marker);
        return marker;
    }

    @NonNull
    public TileOverlay addTileOverlay(@NonNull TileOverlayOptions options) {
        final TileOverlay[] holder = new TileOverlay[1];
        TileOverlay overlay = new TileOverlay(options, () -> tileOverlays.remove(holder[0]));
        holder[0] = overlay;
        tileOverlays.add(overlay);
        return overlay;
    }

    @NonNull
    public GroundOverlay addGroundOverlay(@NonNull GroundOverlayOptions options) {
        final GroundOverlay[] holder = new GroundOverlay[1];
        GroundOverlay overlay = new GroundOverlay(options, () -> groundOverlays.remove(holder[0]));
        holder[0] = overlay;
        groundOverlays.add(overlay);
        return overlay;
    }

    @NonNull
    public Polygon addPolygon(@NonNull PolygonOptions options) {
        final Polygon[] holder = new Polygon[1];
        Polygon polygon = new Polygon(options, () -> polygons.remove(holder[0]));
        holder[0] = polygon;
        polygons.add(polygon);
        return polygon;
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers)) {
            m.remove();
        }
        for (TileOverlay t : new ArrayList<>(tileOverlays)) {
            t.remove();
        }
        for (GroundOverlay g : new ArrayList<>(groundOverlays)) {
            g.remove();
        }
        for (Polygon p : new ArrayList<>(polygons)) {
            p.remove();
        }
    }

    public void setOnCameraIdleListener(@Nullable OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(@Nullable OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(@Nullable OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(@Nullable OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(@Nullable InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The callback is told on the main thread once the map is "loaded" (at once: nothing is drawn). */
    public void setOnMapLoadedCallback(@Nullable OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (callback != null) {
            main.post(() -> {
                if (onMapLoadedCallback == callback) {
                    callback.onMapLoaded();
                }
            });
        }
    }

    // ---------------------------------------------------------------- stand-in only: what a user sees and does

    /** The markers on the map, in the order they were added. */
    @NonNull
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The tile overlays on the map, in the order they were added. */
    @NonNull
    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    /** The ground overlays on the map, in the order they were added. */
    @NonNull
    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    /** A user's tap on a marker: the marker-click listener first; unless it consumes the tap, the SDK's default (the
     * camera moves to the marker and its info window opens). */
    public void clickMarker(@NonNull Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // This is reported to the move-started listener as REASON_DEVELOPER_ANIMATION, while the
        // SDK reports REASON_API_ANIMATION for the camera move that follows a marker click.
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    /** The view of a marker's open info window, as the SDK asks the adapter (its window, else its contents); null when
     * the window is closed or the SDK would draw its default one. */
    @Nullable
    public View getInfoWindowView(@NonNull Marker marker) {
        if (!marker.isInfoWindowShown() || infoWindowAdapter == null) {
            return null;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : infoWindowAdapter.getInfoContents(marker);
    }
}
