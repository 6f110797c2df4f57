/*
 * Keeps an in-memory cache of downloaded bitmaps keyed by URL string and fetches missing ones on a
 * background worker thread. loadImage returns a cached bitmap at once. Otherwise it queues the URL
 * with its listener, makes sure a worker is running, and returns null. The worker takes items in
 * FIFO order, downloads and decodes each one, and caches it. It delivers the result by posting to
 * a Handler created in the constructor, so listeners run on the constructing thread's Looper.
 * Cache and Queue are shared by caller and worker, and each is guarded by locking on itself.
 */
package com.calterel.android.calterel.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageLoader {
	
	private static final String TAG = "ImageThreadLoader";

	/**
	 * Entries are SoftReferences, so the VM may clear a bitmap at any time; every reader must
	 * check ref.get() for null.
	 */
	private final HashMap<String, SoftReference<Bitmap>> Cache;
	private final ArrayList<QueueItem> Queue;
	private final Handler handler;

	private QueueRunner runner;

	/**
	 * A Thread object can be started only once, so a finished worker is replaced by a new Thread
	 * around the same runner.
	 */
	private Thread thread;

	private final class QueueItem {
		public URL url;
		public ImageLoadedListener listener;
	}

	private class QueueRunner implements Runnable {
		public void run() {
			// Locking on the runner means that if two threads ever run it, only one drains the
			// queue at a time.
			synchronized (this) {
				while (true) {
					final QueueItem item;
					synchronized (Queue) {
						if (Queue.size() == 0) {
							// A fresh unstarted Thread lets loadImage start a worker for later items.
							thread = new Thread(runner);
							break;
						}
						// Removing index 0 serves requests in the order loadImage added them.
						item = Queue.remove(0);
					}

					final boolean cached;
					// The cache is checked again because the same URL may be queued twice before
					// its first download finishes; the later request is then answered without a
					// second download.
					synchronized (Cache) {
						SoftReference<Bitmap> cachedRef = Cache.get(item.url.toString());
						cached = cachedRef != null && cachedRef.get() != null;
					}
					if (cached) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (item.listener != null) {									
									SoftReference<Bitmap> ref;
									synchronized (Cache) {
										// The cache is read again on the handler thread, and the
										// soft reference may have been cleared by then, in which
										// case imageLoaded receives null.
										ref = Cache.get(item.url.toString());
									}
									if (ref != null) {
										item.listener.imageLoaded(ref.get());
									}
								}
							}

						});
						continue;
					}

					// The download runs outside every lock, so loadImage callers are not blocked
					// by network I/O.
					final Bitmap bmp = readBitmapFromNetwork(item.url);
	
					// If the download or decode fails, nothing is cached and the listener is never
					// called.
					if (bmp != null) {
						synchronized (Cache) {
							Cache.put(item.url.toString(), new SoftReference<Bitmap>(
									bmp));
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (item.listener != null) {
									item.listener.imageLoaded(bmp);
								}
							}

						});
					}
				}
				return;
			}
		}
	}

	public Bitmap loadImage(String url, ImageLoadedListener listener) throws MalformedURLException {

		Bitmap bitmap = null;

		synchronized (Cache) {
			if (Cache.containsKey(url)) {
				SoftReference<Bitmap> ref = Cache.get(url);
				if (ref != null) {
					bitmap = ref.get();
					if (bitmap != null) {
						return bitmap;
					}
				}
			}
		}
		
		QueueItem item = new QueueItem();
		// An invalid URL throws here, before anything is queued.
		item.url = new URL(url);
		item.listener = listener;
		synchronized (Queue) {
			Queue.add(item);

			// NEW means the worker was never started or was just recreated by the runner;
			// TERMINATED means it exited without being replaced.
			if (thread.getState() == Thread.State.NEW) {
				thread.start();
			} else if (thread.getState() == Thread.State.TERMINATED) {
				thread = new Thread(runner);
				thread.start();
			}
		}

		// Reaching here means the image was not cached, so the result is null and the bitmap
		// arrives later through the listener.
		return bitmap;
	}

	public ImageLoader() {
		Cache = new HashMap<String, SoftReference<Bitmap>>();
		Queue = new ArrayList<QueueItem>();
		handler = new Handler();
		runner = new QueueRunner();
		thread = new Thread(runner);
	}
	
    /**
     * Blocks on network I/O. Returns null on any IOException, and also when BitmapFactory cannot
     * decode the stream.
     */
    public static Bitmap readBitmapFromNetwork(URL url) {
	    Bitmap bitmap = null;
	    InputStream is = null;
	    BufferedInputStream bis = null;

	    try {
	    	URLConnection conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(bis);
	    } catch (MalformedURLException e) {
	        Log.e(TAG, "Bad ad URL", e);
	    } catch (IOException e) {
	        Log.e(TAG, "Could not get remote ad image", e);
	    } finally {
	        try {
	            if (is != null) { is.close(); }
	            if (bis != null) { bis.close(); }
	        } catch (IOException e) { Log.w(TAG, "Error closing stream."); }
	    }

	    return bitmap;
    }

	// -- listener interface class
	static public interface ImageLoadedListener {
		/**
		 * Called on the Handler's thread. The argument can be null when a cached soft reference
		 * was cleared.
		 */
		public void imageLoaded(Bitmap imageBitmap);
	}
}
