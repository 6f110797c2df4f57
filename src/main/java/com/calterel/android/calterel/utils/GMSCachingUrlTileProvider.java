/*
 * Wraps the cached bytes for each x, y, zoom request as a square tile of the cache's tile size.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Google Maps tile provider of one radar or air-quality frame, with tiles cached on disk (see TileCache).
 */
public class GMSCachingUrlTileProvider implements TileProvider {

    private final TileCache cache;

    public GMSCachingUrlTileProvider(Context context, int tileType, String frameUrl) {
        this.cache = new TileCache(context, tileType, frameUrl);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] bytes = cache.read(x, y, zoom);
        // A null read gives NO_TILE, which tells the map that no tile exists at that position, so
        // nothing is drawn there.
        return bytes != null ? new Tile(cache.tileSize(), cache.tileSize(), bytes) : NO_TILE;
    }
}
