/*
 * Keeps bitmaps in an LruCache measured in kilobytes. getInstance hands back one shared cache per
 * unique name, created on first request with that request's size share. Later requests with the
 * same name get the existing cache, whatever share they ask for.
 */
package com.calrolin.bdarenaconnector.ui.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * A memory cache of decoded bitmaps keyed by url, sized as a share of the app's memory. One cache
 * is kept per cache name for the life of the process, so a recreated activity finds its images
 * again.
 */
public class ImageCache {

	/**
	 * Static, so caches outlive activities; guarded by the synchronized getInstance.
	 */
	private static final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();

	private final LruCache<String, Bitmap> memoryCache;

	/**
	 * Parameters of a cache: its name (a sub folder name) and the share of the app's memory it
	 * may take (0.05 to 0.8).
	 */
	public static class ImageCacheParams {
		String uniqueName;
		/**
		 * Default share of 10% when setMemCacheSizePercent is not called.
		 */
		float memCacheSizePercent = 0.1f;

		public ImageCacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
		}

		public void setMemCacheSizePercent(float percent) {
			// Values outside 0.05 to 0.8 throw, and the previous share stays in place.
			if (percent < 0.05f || percent > 0.8f)
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.05 and 0.8 (inclusive)");
			memCacheSizePercent = percent;
		}
	}

	private ImageCache(ImageCacheParams params) {
		// For example, a share of 0.1 of a 256 MB heap gives 26214 KB of capacity; the minimum is
		// 1 so that the LruCache gets a positive size.
		int kiloBytes = Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		memoryCache = new LruCache<String, Bitmap>(Math.max(kiloBytes, 1)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts each entry in KB, at least 1; a 100x100 ARGB_8888 bitmap (40000 bytes)
				// counts as 39.
				return Math.max(bitmap.getByteCount() / 1024, 1);
			}
		};
	}

	public static synchronized ImageCache getInstance(ImageCacheParams params) {
		// The name alone picks the cache; the size share only matters when the cache is first
		// made.
		ImageCache cache = caches.get(params.uniqueName);
		if (cache == null) {
			cache = new ImageCache(params);
			caches.put(params.uniqueName, cache);
		}
		return cache;
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		// Null keys or bitmaps are ignored rather than passed on, since LruCache does not accept
		// them.
		if (url != null && bitmap != null)
			memoryCache.put(url, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return url == null ? null : memoryCache.get(url);
	}
}
