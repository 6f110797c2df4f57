// Stand-in for the Maps SDK utility library com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm:
// groups the items lying within maxDistance screen dp (at the zoom) of a not yet clustered item, each item going to
// its closest cluster.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {

    private static final int DEFAULT_MAX_DISTANCE_AT_ZOOM = 100;

    private int mMaxDistance = DEFAULT_MAX_DISTANCE_AT_ZOOM;
    /**
     * This is an ArrayList, unlike the library's set of items, so adding the same item twice
     * succeeds and keeps two copies. removeItem drops one copy, and getItems still reports the
     * item once.
     */
    protected final List<T> mItems = new ArrayList<>();

    public NonHierarchicalDistanceBasedAlgorithm() {
    }

    /** The item's point on a world of width 1 (spherical Mercator). */
    protected static double[] toPoint(LatLng latLng) {
        double x = latLng.longitude / 360 + .5;
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + .5;
        return new double[]{x, y};
    }

    @Override
    public synchronized boolean addItem(T item) {
        return mItems.add(item);
    }

    @Override
    public synchronized boolean addItems(Collection<T> items) {
        return mItems.addAll(items);
    }

    @Override
    public synchronized void clearItems() {
        mItems.clear();
    }

    @Override
    public synchronized boolean removeItem(T item) {
        return mItems.remove(item);
    }

    /** The items that take part in clustering at the zoom: all of them here. */
    protected Collection<T> getClusteringItems(float zoom) {
        return new ArrayList<>(mItems);
    }

    @Override
    public synchronized Set<? extends Cluster<T>> getClusters(float zoom) {
        final int discreteZoom = (int) zoom;
        final double zoomSpecificSpan = mMaxDistance / Math.pow(2, discreteZoom) / 256;

        final Collection<T> candidates = getClusteringItems(zoom);
        final Set<T> visited = new LinkedHashSet<>();
        final Set<Cluster<T>> results = new LinkedHashSet<>();
        final Map<T, Double> distanceToCluster = new HashMap<>();
        final Map<T, StaticCluster<T>> itemToCluster = new HashMap<>();

        for (T candidate : candidates) {
            // Suppose item A was added twice. The first copy's search finds both copies, so
            // getClusters returns one cluster of size 2 holding A twice, where the library would
            // show A alone.
            if (visited.contains(candidate)) {
                continue;
            }
            double[] p = toPoint(candidate.getPosition());
            List<T> clusterItems = new ArrayList<>();
            for (T other : candidates) {
                double[] q = toPoint(other.getPosition());
                if (Math.abs(q[0] - p[0]) <= zoomSpecificSpan / 2 && Math.abs(q[1] - p[1]) <= zoomSpecificSpan / 2) {
                    clusterItems.add(other);
                }
            }
            if (clusterItems.size() == 1) {
                StaticCluster<T> single = new StaticCluster<>(candidate.getPosition());
                single.add(candidate);
                results.add(single);
                visited.add(candidate);
                distanceToCluster.put(candidate, 0d);
                continue;
            }
            StaticCluster<T> cluster = new StaticCluster<>(candidate.getPosition());
            results.add(cluster);
            for (T clusterItem : clusterItems) {
                Double existingDistance = distanceToCluster.get(clusterItem);
                double[] q = toPoint(clusterItem.getPosition());
                double distance = (q[0] - p[0]) * (q[0] - p[0]) + (q[1] - p[1]) * (q[1] - p[1]);
                if (existingDistance != null) {
                    if (existingDistance < distance) {
                        continue;
                    }
                    itemToCluster.get(clusterItem).remove(clusterItem);
                }
                distanceToCluster.put(clusterItem, distance);
                cluster.add(clusterItem);
                itemToCluster.put(clusterItem, cluster);
            }
            visited.addAll(clusterItems);
        }
        return results;
    }

    @Override
    public synchronized Collection<T> getItems() {
        return new LinkedHashSet<>(mItems);
    }

    @Override
    public void setMaxDistanceBetweenClusteredItems(int maxDistance) {
        mMaxDistance = maxDistance;
    }

    @Override
    public int getMaxDistanceBetweenClusteredItems() {
        return mMaxDistance;
    }
}
