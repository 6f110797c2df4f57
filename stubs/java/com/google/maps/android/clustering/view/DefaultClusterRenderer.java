// Stand-in for the Maps SDK utility library com.google.maps.android.clustering.view.DefaultClusterRenderer: puts one
// marker per cluster (when shouldRenderAsCluster) or per item on the map, through the subclass hooks, reusing the
// markers of clusters / items already shown (the "updated" hooks) and removing the rest. No animation.
package com.google.maps.android.clustering.view;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private final GoogleMap mMap;
    private final ClusterManager<T> mClusterManager;
    private int mMinClusterSize = 4;

    private Map<T, Marker> mItemMarkers = new HashMap<>();
    private Map<Set<T>, Marker> mClusterMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> mMarkerToCluster = new HashMap<>();
    private final Map<Marker, T> mMarkerToItem = new HashMap<>();

    private ClusterManager.OnClusterClickListener<T> mClickListener;
    private ClusterManager.OnClusterItemClickListener<T> mItemClickListener;

    /**
     * The context is ignored in this stub, while the library uses it to build the default numbered
     * cluster icons.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
        mClusterManager = clusterManager;
    }

    @Override
    public void onAdd() {
        // Only plain marker clicks are passed on here, while the library also wires info window
        // clicks and long clicks for both collections.
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(marker -> {
            T item = mMarkerToItem.get(marker);
            return item != null && mItemClickListener != null && mItemClickListener.onClusterItemClick(item);
        });
        mClusterManager.getClusterMarkerCollection().setOnMarkerClickListener(marker -> {
            Cluster<T> cluster = mMarkerToCluster.get(marker);
            return cluster != null && mClickListener != null && mClickListener.onClusterClick(cluster);
        });
    }

    @Override
    public void onRemove() {
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(null);
        mClusterManager.getClusterMarkerCollection().setOnMarkerClickListener(null);
    }

    public int getMinClusterSize() {
        return mMinClusterSize;
    }

    public void setMinClusterSize(int minClusterSize) {
        mMinClusterSize = minClusterSize;
    }

    protected boolean shouldRenderAsCluster(@NonNull Cluster<T> cluster) {
        return cluster.getSize() >= mMinClusterSize;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        MarkerManager.Collection itemCollection = mClusterManager.getMarkerCollection();
        MarkerManager.Collection clusterCollection = mClusterManager.getClusterMarkerCollection();
        Map<T, Marker> newItemMarkers = new HashMap<>();
        Map<Set<T>, Marker> newClusterMarkers = new HashMap<>();
        mMarkerToCluster.clear();
        mMarkerToItem.clear();

        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Set<T> key = new HashSet<>(cluster.getItems());
                Marker marker = mClusterMarkers.remove(key);
                if (marker != null) {
                    marker.setPosition(cluster.getPosition());
                    onClusterUpdated(cluster, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                    onBeforeClusterRendered(cluster, options);
                    marker = clusterCollection.addMarker(options);
                    onClusterRendered(cluster, marker);
                }
                newClusterMarkers.put(key, marker);
                mMarkerToCluster.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = mItemMarkers.remove(item);
                    if (marker != null) {
                        onClusterItemUpdated(item, marker);
                    } else {
                        MarkerOptions options = new MarkerOptions().position(item.getPosition());
                        if (item.getZIndex() != null) {
                            options.zIndex(item.getZIndex());
                        }
                        onBeforeClusterItemRendered(item, options);
                        marker = itemCollection.addMarker(options);
                        onClusterItemRendered(item, marker);
                    }
                    newItemMarkers.put(item, marker);
                    mMarkerToItem.put(marker, item);
                }
            }
        }
        for (Marker stale : mItemMarkers.values()) {
            itemCollection.remove(stale);
        }
        for (Marker stale : mClusterMarkers.values()) {
            clusterCollection.remove(stale);
        }
        mItemMarkers = newItemMarkers;
        mClusterMarkers = newClusterMarkers;
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        mClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        mItemClickListener = listener;
    }

    protected void onBeforeClusterItemRendered(@NonNull T item, @NonNull MarkerOptions markerOptions) {
        if (item.getTitle() != null && item.getSnippet() != null) {
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
        } else if (item.getTitle() != null) {
            markerOptions.title(item.getTitle());
        } else if (item.getSnippet() != null) {
            markerOptions.title(item.getSnippet());
        }
    }

    /**
     * Only the position is refreshed in this stub, while the library also updates the marker's
     * title and snippet from the item.
     */
    protected void onClusterItemUpdated(@NonNull T item, @NonNull Marker marker) {
        marker.setPosition(item.getPosition());
    }

    /**
     * Empty in this stub, so cluster markers get the default pin, while the library sets an icon
     * showing the cluster size here and again in onClusterUpdated.
     */
    protected void onBeforeClusterRendered(@NonNull Cluster<T> cluster, @NonNull MarkerOptions markerOptions) {
    }

    protected void onClusterUpdated(@NonNull Cluster<T> cluster, @NonNull Marker marker) {
    }

    protected void onClusterRendered(@NonNull Cluster<T> cluster, @NonNull Marker marker) {
    }

    protected void onClusterItemRendered(@NonNull T clusterItem, @NonNull Marker marker) {
    }
}
