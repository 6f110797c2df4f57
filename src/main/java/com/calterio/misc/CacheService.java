/*
 * Keeps downloaded videos as files in a subfolder of the app's cache directory.
 * initializeDiskCache must succeed first, because it sets the static folder that getFile and put
 * both use. put then streams data into the file named after the URL.
 */
package com.calterio.misc;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Disk cache of the player's video files, in the app's cache folder, one file per URL.
 */
public class CacheService {

    private static final String DIRECTORY = "mtk-video-cache";
    /**
     * Shared static state. It is null until initializeDiskCache succeeds, and put returns null
     * while it is.
     */
    private static File cacheDirectory;

    /**
     * Creates the cache folder when needed; false when it cannot be used.
     */
    public static boolean initializeDiskCache(Context context) {
        if (context == null) return false;
        File directory = new File(context.getCacheDir(), DIRECTORY);
        // A folder that already exists is reused; otherwise mkdirs must create it, or the cache is
        // unusable.
        if (!directory.isDirectory() && !directory.mkdirs()) return false;
        cacheDirectory = directory;
        return true;
    }

    public static File getFile(String url) {
        // The name is the URL's hash code in hex plus its length; for example, a 20-character URL
        // whose hash is 255 gives "ff_20". The same URL always maps to the same file, so a later
        // put overwrites it.
        return new File(cacheDirectory, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    /**
     * Stores the stream under the URL and returns the file, or null when it could not be written.
     */
    public static File put(String url, InputStream in) {
        if (cacheDirectory == null) return null;
        File file = getFile(url);
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return file;
        } catch (IOException e) {
            // Removes a partly written file, so a failed write leaves no truncated video behind.
            file.delete();
            return null;
        }
    }
}
