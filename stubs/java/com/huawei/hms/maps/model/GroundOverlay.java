// Stand-in for the Huawei Map Kit (HMS) com.huawei.hms.maps.model.GroundOverlay: an image laid on the map over its
// bounds, holding its options as plain state; remove() takes it off the map that made it.
package com.huawei.hms.maps.model;

import androidx.annotation.NonNull;

public final class GroundOverlay {

    private static int nextId;

    private final String id;
    private final Runnable onRemove;
    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private float transparency;
    private float zIndex;
    private boolean visible;
    private boolean removed;

    /** Made by the map stand-in, which passes what remove() does. */
    public GroundOverlay(@NonNull GroundOverlayOptions options, @NonNull Runnable onRemove) {
        if (options.getImage() == null) {
            throw new IllegalArgumentException("Options doesn't specify an image");
        }
        if (options.getBounds() == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        synchronized (GroundOverlay.class) {
            this.id = "g" + (nextId++);
        }
        this.onRemove = onRemove;
        this.image = options.getImage();
        this.bounds = options.getBounds();
        this.transparency = options.getTransparency();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.run();
        }
    }

    /**
     * These setters only overwrite fields, so the map shows no change, whereas Map Kit redraws the
     * overlay with the new image, bounds, transparency, z-index or visibility.
     */
    public void setImage(@NonNull BitmapDescriptor imageDescriptor) {
        this.image = imageDescriptor;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setPositionFromBounds(@NonNull LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
