// Stand-in for the Maps SDK utility library com.google.maps.android.clustering.algo.StaticCluster: a cluster with a
// fixed centre.
package com.google.maps.android.clustering.algo;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class StaticCluster<T extends ClusterItem> implements Cluster<T> {

    private final LatLng mCenter;
    private final Set<T> mItems = new LinkedHashSet<>();

    public StaticCluster(LatLng center) {
        mCenter = center;
    }

    public boolean add(T t) {
        return mItems.add(t);
    }

    public boolean remove(T t) {
        return mItems.remove(t);
    }

    @NonNull
    @Override
    public LatLng getPosition() {
        return mCenter;
    }

    @NonNull
    @Override
    public Collection<T> getItems() {
        return mItems;
    }

    @Override
    public int getSize() {
        return mItems.size();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StaticCluster<?>)) {
            return false;
        }
        return ((StaticCluster<?>) other).mCenter.equals(mCenter) && ((StaticCluster<?>) other).mItems.equals(mItems);
    }

    @Override
    public int hashCode() {
        return mCenter.hashCode() + mItems.hashCode();
    }
}
