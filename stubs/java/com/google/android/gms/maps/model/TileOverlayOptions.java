// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.TileOverlayOptions.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

/**
 * Plain holder of the overlay settings, whereas the SDK's TileOverlayOptions is Parcelable.
 */
public final class TileOverlayOptions {

    private TileProvider tileProvider;
    private boolean visible = true;
    private float zIndex;
    private boolean fadeIn = true;
    private float transparency = 0.0f;

    public TileOverlayOptions() {
    }

    @NonNull
    public TileOverlayOptions tileProvider(@NonNull TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    @NonNull
    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    @NonNull
    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @NonNull
    public TileOverlayOptions fadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    @NonNull
    public TileOverlayOptions transparency(float transparency) {
        if (transparency < 0.0f || transparency > 1.0f) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        this.transparency = transparency;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public float getTransparency() {
        return transparency;
    }
}
