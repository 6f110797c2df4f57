// Stand-in for the Maps SDK utility library com.google.maps.android.clustering.ClusterManager: holds the items, asks
// the algorithm for clusters at the camera's zoom and has the renderer show them (on the main thread), again when
// the camera stops after a zoom change (or after any move for a screen-based algorithm).
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.ScreenBasedAlgorithm;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.Collection;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final MarkerManager mMarkerManager;
    private final MarkerManager.Collection mMarkers;
    private final MarkerManager.Collection mClusterMarkers;
    private final GoogleMap mMap;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Algorithm<T> mAlgorithm;
    private ClusterRenderer<T> mRenderer;
    private CameraPosition mPreviousCameraPosition;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this(context, map, new MarkerManager(map));
    }

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        mMap = map;
        mMarkerManager = markerManager;
        mClusterMarkers = markerManager.newCollection();
        mMarkers = markerManager.newCollection();
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
        // The library wraps its default algorithm in a pre-caching decorator and a screen-based
        // adapter, and also wraps algorithms given to setAlgorithm. Here the bare algorithm is
        // used, so every cluster() recomputes from scratch.
        mAlgorithm = new NonHierarchicalDistanceBasedAlgorithm<>();
        mRenderer.onAdd();
    }

    @NonNull
    public MarkerManager.Collection getMarkerCollection() {
        return mMarkers;
    }

    @NonNull
    public MarkerManager.Collection getClusterMarkerCollection() {
        return mClusterMarkers;
    }

    @NonNull
    public MarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        mRenderer.setOnClusterClickListener(null);
        mRenderer.setOnClusterItemClickListener(null);
        mClusterMarkers.clear();
        mMarkers.clear();
        mRenderer.onRemove();
        mRenderer = renderer;
        mRenderer.onAdd();
        mRenderer.setOnClusterClickListener(mOnClusterClickListener);
        mRenderer.setOnClusterItemClickListener(mOnClusterItemClickListener);
        cluster();
    }

    public void setAlgorithm(Algorithm<T> algorithm) {
        Collection<T> items = mAlgorithm != null ? mAlgorithm.getItems() : null;
        mAlgorithm = algorithm;
        if (items != null) {
            mAlgorithm.addItems(items);
        }
        if (mAlgorithm instanceof ScreenBasedAlgorithm) {
            ((ScreenBasedAlgorithm<T>) mAlgorithm).onCameraChange(mMap.getCameraPosition());
        }
        cluster();
    }

    public Algorithm<T> getAlgorithm() {
        return mAlgorithm;
    }

    public void clearItems() {
        mAlgorithm.clearItems();
    }

    public boolean addItems(Collection<T> items) {
        return mAlgorithm.addItems(items);
    }

    public boolean addItem(T myItem) {
        return mAlgorithm.addItem(myItem);
    }

    public boolean removeItem(T item) {
        return mAlgorithm.removeItem(item);
    }

    /** Clusters the items at the camera's zoom and shows the clusters, on the main thread. */
    public void cluster() {
        final float zoom = mMap.getCameraPosition().zoom;
        // The clustering itself runs on the main thread after the caller returns. The library runs
        // it on a background thread and cancels a run still in progress when cluster() is called
        // again; here each posted run executes in turn.
        mMain.post(() -> {
            Set<? extends Cluster<T>> clusters = mAlgorithm.getClusters(zoom);
            mRenderer.onClustersChanged(clusters);
        });
    }

    @Override
    public void onCameraIdle() {
        if (mAlgorithm instanceof ScreenBasedAlgorithm) {
            ((ScreenBasedAlgorithm<T>) mAlgorithm).onCameraChange(mMap.getCameraPosition());
        }
        if (mAlgorithm instanceof ScreenBasedAlgorithm && ((ScreenBasedAlgorithm<T>) mAlgorithm).shouldReclusterOnMapMovement()) {
            cluster();
        } else if (mPreviousCameraPosition == null || mPreviousCameraPosition.zoom != mMap.getCameraPosition().zoom) {
            mPreviousCameraPosition = mMap.getCameraPosition();
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        return getMarkerManager().onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(@NonNull Marker marker) {
        getMarkerManager().onInfoWindowClick(marker);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
        mRenderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
        mRenderer.setOnClusterItemClickListener(listener);
    }
}
