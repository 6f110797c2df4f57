/*
 * Holds one ImageFetcher behind a lazily created singleton. createMemoryCache attaches the shared
 * "image_manager" cache to it, and loadImage sets the target size before each load. Because the
 * fetcher is shared, each call resets the size for later calls, while loads already queued keep
 * the size captured when they were started.
 */
package com.calrolin.bdarenaconnector.ui.images;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

/**
 * The process-wide image loader of the arena screens (avatars in the profile views), made by the
 * console when it opens, with its own memory cache.
 */
public class ImageManager {

	private static ImageManager instance;

	private final ImageFetcher fetcher;

	private ImageManager(Context context) {
		// Starts with size 0, meaning no downscaling until loadImage sets a size.
		fetcher = new ImageFetcher(context, 0);
	}

	public static ImageManager createImageManager(Context context) {
		// Later calls return the first manager and ignore their context.
		if (instance == null)
			instance = new ImageManager(context);
		return instance;
	}

	public static void createMemoryCache(Context context, FragmentManager fragmentManager, float memCacheSizePercent) {
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context, "image_manager");
		// Throws IllegalArgumentException for a share outside 0.05 to 0.8, before any cache is
		// attached.
		params.setMemCacheSizePercent(memCacheSizePercent);
		createImageManager(context).fetcher.addImageCache(fragmentManager, params);
	}

	public static ImageManager getInstance() {
		// Null until createImageManager or createMemoryCache has run.
		return instance;
	}

	public void setLoadingImage(int resId) {
		fetcher.setLoadingImage(resId);
	}

	public void loadImage(String url, ImageView imageView, int width, int height) {
		// Width and height of 0 turn off downscaling for this load.
		fetcher.setImageSize(width, height);
		fetcher.loadImage(url, imageView);
	}
}
