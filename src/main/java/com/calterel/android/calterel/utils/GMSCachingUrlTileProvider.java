package com.calterel.android.calterel.utils;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Google Maps tile provider of the radar / clouds layers: each tile's address comes from
 * TileUrlUtils (tile type, the frame's base URL, x, y, zoom); downloaded tiles are kept in the cache
 * folder, so an animation loop reads each frame's tiles once.
 */
public class GMSCachingUrlTileProvider implements TileProvider {

    private static final int TILE_SIZE = 512;

    private final File cacheDir;
    private final int tileType;
    private final String baseUrl;

    public GMSCachingUrlTileProvider(Context context, int tileType, String baseUrl) {
        this.cacheDir = new File(context.getCacheDir(), "radar_tiles");
        this.tileType = tileType;
        this.baseUrl = baseUrl;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String url = TileUrlUtils.getTileUrl(tileType, baseUrl, x, y, zoom);
        if (url == null) {
            return NO_TILE;
        }
        File cached = new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + url.length() + ".png");
        try {
            if (cached.exists()) {
                return new Tile(TILE_SIZE, TILE_SIZE, Files.readAllBytes(cached.toPath()));
            }
            byte[] data;
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
            if (cacheDir.exists() || cacheDir.mkdirs()) {
                try (FileOutputStream out = new FileOutputStream(cached)) {
                    out.write(data);
                }
            }
            return new Tile(TILE_SIZE, TILE_SIZE, data);
        } catch (IOException e) {
            // the map asks again for a tile answered with null
            return null;
        }
    }
}
