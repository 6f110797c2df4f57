// Stand-in for the Google Maps SDK com.google.android.gms.maps.CameraUpdateFactory: the camera moves called.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    @NonNull
    public static CameraUpdate newLatLngZoom(@NonNull LatLng latLng, float zoom) {
        return new CameraUpdate((current, density) -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    @NonNull
    public static CameraUpdate newLatLng(@NonNull LatLng latLng) {
        return new CameraUpdate((current, density) -> new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    @NonNull
    public static CameraUpdate newCameraPosition(@NonNull CameraPosition cameraPosition) {
        return new CameraUpdate((current, density) -> cameraPosition);
    }

    @NonNull
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, density) -> new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    /** Moves the camera by the given screen pixels (positive x right, positive y down). */
    @NonNull
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        // Only the target moves, in world pixels at the current zoom, so tilt and bearing are
        // ignored, while the SDK scrolls in screen pixels of the rotated, tilted view.
        return new CameraUpdate((current, density) -> {
            double size = Projection.worldSize(current.zoom, density);
            double[] c = Projection.toWorld(current.target, size);
            LatLng target = Projection.fromWorld(c[0] + xPixel, c[1] + yPixel, size);
            return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
        });
    }
}
