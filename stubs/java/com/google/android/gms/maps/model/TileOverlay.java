// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.TileOverlay: a tile layer on the map, holding its
// options as plain state; remove() takes it off the map that made it.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class TileOverlay {

    private static int nextId;

    private final String id;
    private final Runnable onRemove;
    private final TileProvider tileProvider;
    private float zIndex;
    private boolean visible;
    private boolean fadeIn;
    private float transparency;
    private boolean removed;

    /** Made by the map stand-in, which passes what remove() does. */
    public TileOverlay(@NonNull TileOverlayOptions options, @NonNull Runnable onRemove) {
        synchronized (TileOverlay.class) {
            this.id = "t" + (nextId++);
        }
        this.onRemove = onRemove;
        this.tileProvider = options.getTileProvider();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.fadeIn = options.getFadeIn();
        this.transparency = options.getTransparency();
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
     * Does nothing in this stub; in the SDK it drops the cached tiles so the provider is asked for
     * them again.
     */
    public void clearTileCache() {
    }

    public TileProvider getTileProvider() {
        return tileProvider;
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

    public boolean getFadeIn() {
        return fadeIn;
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }
}
