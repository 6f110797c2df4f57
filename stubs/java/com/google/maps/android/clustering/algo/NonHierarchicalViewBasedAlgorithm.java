// Stand-in for the Maps SDK utility library com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm:
// the distance-based clustering of only the items within the visible area (of the given view size, in px, around
// the camera target), reclustered on every camera move.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * With no camera position yet, this stub clusters every item, unlike the library, which then uses
 * an empty visible area.
 */
public class NonHierarchicalViewBasedAlgorithm<T extends ClusterItem> extends NonHierarchicalDistanceBasedAlgorithm<T>
        implements ScreenBasedAlgorithm<T> {

    private int mViewWidth;
    private int mViewHeight;
    private LatLng mMapCenter;

    public NonHierarchicalViewBasedAlgorithm(int screenWidth, int screenHeight) {
        mViewWidth = screenWidth;
        mViewHeight = screenHeight;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        mMapCenter = cameraPosition.target;
    }

    @Override
    protected Collection<T> getClusteringItems(float zoom) {
        if (mMapCenter == null) {
            return super.getClusteringItems(zoom);
        }
        int discreteZoom = (int) zoom;
        double halfWidthSpan = mViewWidth / Math.pow(2, discreteZoom) / 256 / 2;
        double halfHeightSpan = mViewHeight / Math.pow(2, discreteZoom) / 256 / 2;
        double[] center = toPoint(mMapCenter);
        List<T> items = new ArrayList<>();
        for (T item : mItems) {
            double[] p = toPoint(item.getPosition());
            double dx = Math.abs(p[0] - center[0]);
            dx = Math.min(dx, 1 - dx);
            if (dx <= halfWidthSpan && Math.abs(p[1] - center[1]) <= halfHeightSpan) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public boolean shouldReclusterOnMapMovement() {
        return true;
    }

    public void updateViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }
}
