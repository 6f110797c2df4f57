// Stand-in for the Maps SDK utility library com.google.maps.android.clustering.algo.Algorithm.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

public interface Algorithm<T extends ClusterItem> {

    boolean addItem(T item);

    boolean addItems(Collection<T> items);

    void clearItems();

    boolean removeItem(T item);

    Set<? extends Cluster<T>> getClusters(float zoom);

    Collection<T> getItems();

    void setMaxDistanceBetweenClusteredItems(int maxDistance);

    int getMaxDistanceBetweenClusteredItems();
}
