// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.GroundOverlayOptions.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class GroundOverlayOptions {

    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private float transparency = 0.0f;
    private float zIndex;
    private boolean visible = true;

    public GroundOverlayOptions() {
    }

    @NonNull
    public GroundOverlayOptions image(@NonNull BitmapDescriptor imageDescriptor) {
        this.image = imageDescriptor;
        return this;
    }

    @NonNull
    public GroundOverlayOptions positionFromBounds(@NonNull LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    @NonNull
    public GroundOverlayOptions transparency(float transparency) {
        if (transparency < 0.0f || transparency > 1.0f) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        this.transparency = transparency;
        return this;
    }

    @NonNull
    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    @NonNull
    public GroundOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getTransparency() {
        return transparency;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }
}
