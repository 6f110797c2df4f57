// Stand-in for the Maps SDK utility library com.google.maps.android.clustering.algo.ScreenBasedAlgorithm.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.maps.android.clustering.ClusterItem;

public interface ScreenBasedAlgorithm<T extends ClusterItem> extends Algorithm<T> {

    boolean shouldReclusterOnMapMovement();

    void onCameraChange(CameraPosition cameraPosition);
}
