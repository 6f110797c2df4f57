/*
 * Exercises ScreenshotDetectionDelegate against a test MediaStore. The Images provider answers
 * every query with one row whose folder and file name the test sets, and newImage fires a content
 * change on an external images URI. The listener records each reported path and counts denied
 * captures. Each test can then check which changes became screenshot reports, with and without
 * READ_MEDIA_IMAGES, and before and after stopScreenshotDetection.
 */
package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotDetectionDelegateTest {

    /** The MediaStore of the test: its newest image is in {@link #folder} as {@link #name}. */
    public static class Images extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; newImage sets these
         * before notifying the change, and the delegate's next query reads them.
         */
        static String folder;
        static String name;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor's columns are exactly the requested projection: only RELATIVE_PATH and
            // DISPLAY_NAME get values, every other column is null, and the projection must not be
            // null.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(MediaStore.MediaColumns.RELATIVE_PATH) ? folder
                        : projection[i].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? name : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final List<String> captured = new ArrayList<>();
    private int deniedCaptures = 0;
    private Activity activity;
    private ScreenshotDetectionDelegate delegate;

    @Before
    public void setUp() {
        // Registered under MediaStore.AUTHORITY, so the delegate's queries on MediaStore URIs
        // reach Images.
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        delegate = new ScreenshotDetectionDelegate(activity, new ScreenshotDetectionDelegate.ScreenshotDetectionListener() {
            @Override
            public void onScreenCaptured(String path) {
                captured.add(path);
            }

            @Override
            public void onScreenCapturedWithDeniedPermission() {
                deniedCaptures++;
            }
        });
    }

    private void newImage(String folder, String name) {
        Images.folder = folder;
        Images.name = name;
        activity.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
        // Idling the main looper runs the delegate's change handling before newImage returns, so
        // the assertions right after it see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsEachScreenshotOnceWhileDetecting() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        delegate.startScreenshotDetection();

        newImage("DCIM/Camera/", "IMG_1.jpg");
        newImage("Pictures/Screenshots/", "Screenshot_1.png");
        // The same path again is not reported a second time, and the camera image above is not
        // reported at all, which leaves one entry.
        newImage("Pictures/Screenshots/", "Screenshot_1.png");
        // The reported path is RELATIVE_PATH followed directly by DISPLAY_NAME.
        assertEquals(List.of("Pictures/Screenshots/Screenshot_1.png"), captured);

        delegate.stopScreenshotDetection();
        // After stopScreenshotDetection, changes are no longer reported, even for a new screenshot
        // name.
        newImage("Pictures/Screenshots/", "Screenshot_2.png");
        assertEquals(1, captured.size());
        assertEquals(0, deniedCaptures);
    }

    @Test
    public void withoutThePermissionACaptureIsReportedAsDenied() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        delegate.startScreenshotDetection();

        newImage("Pictures/Screenshots/", "Screenshot_1.png");
        assertTrue(captured.isEmpty());
        // Without the permission, the change is reported once through
        // onScreenCapturedWithDeniedPermission and never with a path.
        assertEquals(1, deniedCaptures);
    }

    @Test
    public void aScreenshotPathNamesAScreenshotInAnyCase() {
        assertTrue(ScreenshotDetectionDelegate.isScreenshotPath("/storage/emulated/0/Pictures/Screenshots/a.png"));
        // Matching ignores case: an upper-case SCREENSHOT in the file name counts, not only a
        // Screenshots folder. Null gives false rather than throwing.
        assertTrue(ScreenshotDetectionDelegate.isScreenshotPath("DCIM/SCREENSHOT_2024.jpg"));
        assertFalse(ScreenshotDetectionDelegate.isScreenshotPath("DCIM/Camera/IMG_1.jpg"));
        assertFalse(ScreenshotDetectionDelegate.isScreenshotPath(null));
    }
}
