/*
 * loadImage serves from the memory cache when it can. Otherwise it shows the loading image,
 * downloads on a shared three-thread pool and posts the bitmap back to the main thread. The view
 * tag holds the url last asked for, and a finished download is shown only if the tag still
 * matches. Without an added cache every call downloads again.
 */
package com.calrolin.bdarenaconnector.ui.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s) urls into ImageViews in the background, scaled down to about the
 * image size, through the memory cache. While an image loads, the view shows the loading image.
 * A view that was given another url meanwhile (a recycled list row) keeps its newer image.
 */
public class ImageFetcher {

	/**
	 * Shared by all fetchers, so at most three downloads run at once in the process.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Target size for downscaling; 0 in either one means no downscaling.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Resource id, or 0 for no loading image.
	 */
	private int loadingImage;
	private ImageCache imageCache;

	public ImageFetcher(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		this.context = context.getApplicationContext();
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public void setLoadingImage(int resId) {
		this.loadingImage = resId;
	}

	public void setImageSize(int size) {
		this.imageWidth = size;
		this.imageHeight = size;
	}

	public void setImageSize(int width, int height) {
		this.imageWidth = width;
		this.imageHeight = height;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		this.imageCache = ImageCache.getInstance(cacheParams);
	}

	public void loadImage(final String url, final ImageView imageView) {
		if (url == null || url.length() == 0) {
			// Clearing the tag makes any pending download for this view skip it.
			imageView.setTag(null);
			if (loadingImage != 0)
				imageView.setImageResource(loadingImage);
			return;
		}
		Bitmap cached = imageCache == null ? null : imageCache.getBitmapFromMemCache(url);
		// Set before the cache check, so a cache hit also cancels an older pending load for this
		// view.
		imageView.setTag(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (loadingImage != 0)
			imageView.setImageResource(loadingImage);
		// Copied now because the size fields can change before the background job runs, for
		// example when ImageManager sets them on each call.
		final int width = imageWidth, height = imageHeight;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = downloadBitmap(url, width, height);
				// A failed download leaves the loading image in place and caches nothing.
				if (bitmap == null)
					return;
				if (imageCache != null)
					imageCache.addBitmapToCache(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread, so a view that has since been given another
						// url, or a cleared tag, keeps its newer image.
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/** Fetches and decodes the image, or null when it cannot be had. */
	static Bitmap downloadBitmap(String url, int width, int height) {
		HttpURLConnection connection = null;
		try {
			// A url whose connection is not HTTP fails the cast, and that ClassCastException is
			// turned into null below.
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 15 s between reads; a timeout is an IOException and gives null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			byte[] bytes = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass reads only the dimensions, so the sample size can be chosen without
			// decoding the full image.
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inSampleSize = 1;
			// Doubles the sample size while the halved image stays at least the target size in
			// both directions. For example, 1000 px wide with a target of 200 gives sample size 4
			// and a decoded width of 250. Bytes that cannot be decoded leave the size at 1, and
			// the decode below returns null.
			while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (IOException e) {
			return null;
		} catch (ClassCastException e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
