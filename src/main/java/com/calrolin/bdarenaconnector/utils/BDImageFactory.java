/*
 * Decodes bitmaps from file paths or content Uris and rotates them upright using the EXIF
 * orientation tag, with helpers to downsample and rescale. loadThumb decodes in two passes: it
 * reads only the dimensions to pick a sample size, then decodes the reduced image before rotating
 * it. getCorrectlyOrientedImage reads the tag through a path from BDUriHelper.getPath but decodes
 * pixels through the ContentResolver, falling back to an unrotated decode on failure. The shared
 * instance is created lazily.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BDImageFactory {
    private static BDImageFactory instance;

    public static BDImageFactory getInstance() {
        if (instance == null) {
            instance = new BDImageFactory();
        }
        return instance;
    }

    /**
     * Picks the smaller of the rounded ratios, so neither side drops far below the request, and an
     * image that fits the request gets 1. Example: 4000x3000 requested at 1000x750 gives ratios 4
     * and 4, so 4.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / reqHeight);
            int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        } else {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    public Bitmap loadThumb(String pathName, int columns) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // Requesting the full size divided by columns makes the sample size come out near columns,
        // so columns must be nonzero.
        options.inSampleSize = calculateInSampleSize(options, options.outWidth / columns, options.outHeight / columns);
        options.inJustDecodeBounds = false;
        Bitmap bm2 = BitmapFactory.decodeFile(pathName, options);
        ExifInterface ei = new ExifInterface(pathName);
        int orientation = ei.getAttributeInt("Orientation", 1);
        Matrix matrix = new Matrix();
        // Orientations 3, 6 and 8 rotate by 180, 90 and 270 degrees into a new filtered bitmap.
        // Any other value, including the default 1 for a missing tag, returns the decoded bitmap
        // as is.
        if (orientation == 3) {
            matrix.postRotate(180.0f);
            return Bitmap.createBitmap(bm2, 0, 0, bm2.getWidth(), bm2.getHeight(), matrix, true);
        } else if (orientation == 6) {
            matrix.postRotate(90.0f);
            return Bitmap.createBitmap(bm2, 0, 0, bm2.getWidth(), bm2.getHeight(), matrix, true);
        } else if (orientation != 8) {
            return bm2;
        } else {
            matrix.postRotate(270.0f);
            return Bitmap.createBitmap(bm2, 0, 0, bm2.getWidth(), bm2.getHeight(), matrix, true);
        }
    }

    public static int getOrientation(Context context, Uri selectedImageUri) throws IOException {
        ExifInterface ei = new ExifInterface(BDUriHelper.getPath(context, selectedImageUri));
        int orientation = ei.getAttributeInt("Orientation", 1);
        return orientation;
    }

    public Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) {
        try {
            int orientation = getOrientation(context, photoUri);
            ContentResolver contentResolver = context.getContentResolver();
            InputStream is = contentResolver.openInputStream(photoUri);
            Bitmap originalBitmap = BitmapFactory.decodeStream(is);
            is.close();
            // Values other than 3, 6 and 8 rotate by 0 degrees but still pass through
            // createBitmap.
            if (orientation > 0) {
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case 3:
                        matrix.postRotate(180.0f);
                        break;
                    case 6:
                        matrix.postRotate(90.0f);
                        break;
                    case 8:
                        matrix.postRotate(270.0f);
                        break;
                    default:
                        matrix.postRotate(0.0f);
                        break;
                }
                originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            }
            return originalBitmap;
        } catch (Exception ex) {
            try {
                ContentResolver contentResolver2 = context.getContentResolver();
                InputStream is2 = contentResolver2.openInputStream(photoUri);
                Bitmap originalBitmap2 = BitmapFactory.decodeStream(is2);
                is2.close();
                return originalBitmap2;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Scales uniformly so the shorter side becomes maxSize, or the width when ignoreLandscape is
     * true, and enlarges smaller images. Example: 2000x1000 with maxSize 500 uses 500/1000 = 0.5
     * and yields 1000x500.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int maxSize, boolean ignoreLandscape) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float ratio = (width < height || ignoreLandscape) ? (float) maxSize / width : (float) maxSize / height;
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }
}
