/*
 * Turns an Android Uri into a readable file path. getPath routes document Uris by provider
 * authority, either to a direct external-storage path or to a _data lookup through getDataColumn,
 * and also handles plain content and file Uris. When no path exists, it copies the content into a
 * cache file via saveStreamToCacheFile. That file always has the same name, so each copy replaces
 * the previous one.
 */
package com.calrolin.bdarenaconnector.utils;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BDUriHelper {
    /**
     * Returns the _data value of the first matching row, or null when there is no cursor or no
     * row. The cursor is closed on every path, including when getColumnIndexOrThrow throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                String string = cursor.getString(index);
                return string;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint({"NewApi"})
    public static String getPath(Context context, Uri uri) {
        // Document Uris exist from API 19, so older devices and non-document Uris take the
        // scheme-based branch.
        boolean isKitKat = Build.VERSION.SDK_INT >= 19;
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Document ids take the form type:path, and only the primary volume maps to a
                // path; other volumes return null.
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a number and used as the row id in the public
                // downloads table.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());
                return getDataColumn(context, contentUri, null, null);
            } else if (isMediaDocument(uri)) {
                String docId2 = DocumentsContract.getDocumentId(uri);
                String[] split2 = docId2.split(":");
                String type2 = split2[0];
                Uri contentUri2 = null;
                // The part before the colon picks the MediaStore table, and the part after it is
                // the row id matched by _id.
                if ("image".equals(type2)) {
                    contentUri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type2)) {
                    contentUri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type2)) {
                    contentUri2 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = "_id=?";
                String[] selectionArgs = {split2[1]};
                return getDataColumn(context, contentUri2, selection, selectionArgs);
            } else {
                // Other document providers give no path, so the content is copied to the cache
                // file.
                try {
                    InputStream is = context.getContentResolver().openInputStream(uri);
                    String result = saveStreamToCacheFile(context, is);
                    is.close();
                    return result;
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            String contentScheme = "content";
            if (contentScheme.equalsIgnoreCase(uri.getScheme())) {
                String result2 = getDataColumn(context, uri, null, null);
                // A missing or empty _data value falls back to copying the stream.
                if (result2 != null && !result2.isEmpty()) {
                    return result2;
                }
                try {
                    InputStream is2 = context.getContentResolver().openInputStream(uri);
                    String result3 = saveStreamToCacheFile(context, is2);
                    is2.close();
                    return result3;
                } catch (Exception e2) {
                    return null;
                }
            }
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
            // Schemes other than content and file yield null.
            return null;
        }
    }

    /**
     * These authority checks pick out the three system document providers that getPath handles
     * specially.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        String authority = uri.getAuthority();
        return "com.android.externalstorage.documents".equals(authority);
    }

    public static boolean isDownloadsDocument(Uri uri) {
        String authority = uri.getAuthority();
        return "com.android.providers.downloads.documents".equals(authority);
    }

    public static boolean isMediaDocument(Uri uri) {
        String authority = uri.getAuthority();
        return "com.android.providers.media.documents".equals(authority);
    }

    /**
     * Copies the stream in 1024-byte chunks into tmpImage.cache under the external cache directory
     * until read returns -1, then returns the file's path. The output is closed in finally, the
     * input is left for the caller to close, and any exception yields null.
     */
    public static String saveStreamToCacheFile(Context context, InputStream is) {
        try {
            File cacheFile = new File(context.getExternalCacheDir(), "tmpImage.cache");
            FileOutputStream fos = new FileOutputStream(cacheFile);
            try {
                byte[] buf = new byte[1024];
                while (true) {
                    int read = is.read(buf);
                    int bytesRead = read;
                    if (read == -1) {
                        break;
                    }
                    fos.write(buf, 0, bytesRead);
                }
                fos.flush();
                return cacheFile.getPath();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
