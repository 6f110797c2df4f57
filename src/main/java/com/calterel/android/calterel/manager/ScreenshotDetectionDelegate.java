/*
 * Watches the external images collection of the MediaStore for changes and turns each change into
 * at most one listener call. startScreenshotDetection registers a ContentObserver whose callbacks
 * run on the main thread. Each change checks the read permission, then looks up the changed
 * image's path (or the newest image's path) and reports it when it contains "screenshot" and
 * differs from the last path reported. stopScreenshotDetection unregisters the observer, so start
 * and stop should pair with the activity's visible lifetime.
 */
package com.calterel.android.calterel.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Tells an activity when the user takes a screenshot while it is visible: it watches the images of the MediaStore
 * and reports a new image whose path names a screenshot. Without the permission to read images the path cannot be
 * read, and any new image is reported as a capture with denied permission.
 *
 * The delegate may be made while the activity is being constructed; it touches the activity only from
 * startScreenshotDetection on.
 */
public class ScreenshotDetectionDelegate {

    public interface ScreenshotDetectionListener {
        void onScreenCaptured(String path);

        void onScreenCapturedWithDeniedPermission();
    }

    /**
     * Held weakly, so the delegate and its observer do not keep a finished activity alive; every
     * use checks for null.
     */
    private final WeakReference<Activity> activityReference;
    private final ScreenshotDetectionListener listener;
    /**
     * Non-null exactly while an observer is registered; this makes a repeated start a no-op.
     */
    private ContentObserver contentObserver = null;
    /** The MediaStore reports one image more than once; each screenshot is told once. */
    private String lastReportedPath = null;

    public ScreenshotDetectionDelegate(Activity activity, ScreenshotDetectionListener listener) {
        this.activityReference = new WeakReference<>(activity);
        this.listener = listener;
    }

    public void startScreenshotDetection() {
        Activity activity = activityReference.get();
        if (activity == null || contentObserver != null) return;

        // Posting to the main looper runs onChange, and so every read and write of
        // lastReportedPath, on the main thread.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                onImagesChanged(uri);
            }
        };
        // Passing true also delivers changes to single image URIs under the collection, which is
        // what hands onImagesChanged a specific uri.
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    public void stopScreenshotDetection() {
        Activity activity = activityReference.get();
        if (activity != null && contentObserver != null) {
            activity.getContentResolver().unregisterContentObserver(contentObserver);
        }
        // Cleared even when the activity is already gone, so a later start can register afresh.
        contentObserver = null;
    }

    private void onImagesChanged(Uri uri) {
        Activity activity = activityReference.get();
        if (activity == null || listener == null) return;

        // This is checked on every change, so a permission granted or revoked while watching takes
        // effect at the next image.
        if (!isReadImagesPermissionGranted(activity)) {
            listener.onScreenCapturedWithDeniedPermission();
            return;
        }

        // A null uri queries the whole collection, and getImagePath then returns the newest image.
        String path = getImagePath(activity, uri != null ? uri : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Repeated notifications for one file yield one call: for example, two changes both
        // resolving to "Pictures/Screenshots/Screenshot_1.png" report only the first.
        if (isScreenshotPath(path) && !path.equals(lastReportedPath)) {
            lastReportedPath = path;
            listener.onScreenCaptured(path);
        }
    }

    /** A path names a screenshot when it holds "screenshot" in any case (the Screenshots folder, Screenshot_ files). */
    static boolean isScreenshotPath(String path) {
        // The match ignores case through a root-locale lowercase, so "DCIM/Screenshots/a.png"
        // matches and "Pictures/IMG_1.jpg" does not.
        return path != null && path.toLowerCase(Locale.ROOT).contains("screenshot");
    }

    private static boolean isReadImagesPermissionGranted(Context context) {
        // Android 13 split image reading into its own permission; earlier releases use the storage
        // read permission.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The path of the image at uri, or of the newest image when uri is the whole collection; null when none is
     * found. From Android 10 on it is the relative path plus the file name.
     */
    private static String getImagePath(Context context, Uri uri) {
        // From Android 10 the DATA column is not relied on, so the path is rebuilt from
        // RELATIVE_PATH and DISPLAY_NAME.
        boolean relative = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String[] projection = relative
                ? new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}
                : new String[]{MediaStore.MediaColumns.DATA};
        // Sorting by DATE_ADDED descending makes the first row the newest when the uri covers the
        // whole collection.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            if (relative) {
                String folder = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                // For example, "Pictures/Screenshots/" and "Screenshot_1.png" give
                // "Pictures/Screenshots/Screenshot_1.png"; a null part adds nothing.
                return (folder != null ? folder : "") + (name != null ? name : "");
            }
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        } catch (Exception e) {
            return null;
        }
    }
}
