/*
 * Downloads the map tiles of one frame on first request and serves later requests for the same
 * tile from files in the cache directory. A TileCache is bound to one tile type and frame URL when
 * it is built. read turns x, y and zoom into a URL through TileUrlUtils and looks for a matching
 * file; if there is none, it fetches the tile over HTTP and stores it. tileSize tells the map
 * layer which tile edge to use for this type.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;

import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * The map tiles of one radar or air-quality frame, downloaded once (TileUrlUtils gives each tile's URL) and kept
 * in the app cache folder (radar_tiles), so replaying the animation reads them from disk. Shared by the Google and
 * Huawei tile providers.
 */
class TileCache {

    private final File folder;
    private final int tileType;
    private final String frameUrl;

    TileCache(Context context, int tileType, String frameUrl) {
        // Kept under getCacheDir, so the system may delete tiles at any time; read then downloads
        // them again.
        this.folder = new File(context.getCacheDir(), "radar_tiles");
        this.tileType = tileType;
        this.frameUrl = frameUrl;
    }

    /**
     * Radar v1 frames are 512-pixel tiles, the others 256.
     */
    int tileSize() {
        // Read from remote config on every call; tile types 1 and 8 get 512 only while the radar
        // v2 flag is off, and every other case gets 256.
        return (tileType == 1 || tileType == 8) && !FirebaseRemoteConfigManager.getInstance().isRadarV2Enabled() ? 512 : 256;
    }

    /**
     * The tile's image bytes, or null when the tile has no URL or cannot be downloaded.
     */
    byte[] read(int x, int y, int zoom) {
        String url = TileUrlUtils.getTileUrl(tileType, frameUrl, x, y, zoom);
        if (url == null) {
            return null;
        }
        // The name depends only on the URL, so the same tile of the same frame always maps to the
        // same file; the URL length is appended to the hash to tell apart URLs whose hashes alone
        // are equal.
        File file = new File(folder, Integer.toHexString(url.hashCode()) + "_" + url.length() + ".png");
        try {
            if (file.exists()) {
                // A hit returns without any network access.
                return Files.readAllBytes(file.toPath());
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // A non-200 answer returns null and writes nothing, so a later call tries the download
            // again.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            byte[] bytes = out.toByteArray();
            // Creates the folder on the first write, since it may not exist yet or may have been
            // cleared.
            folder.mkdirs();
            // The bytes go to a temporary file that is renamed afterwards, so the exists check
            // above only finds a finished tile, never one cut off mid-write.
            File tmp = new File(folder, file.getName() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(bytes);
            }
            tmp.renameTo(file);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }
}
