/*
 * Static helpers for app files. They copy a file, delete by path, read or write one
 * Java-serialized object in the app's private files directory, and load an asset image into an
 * ImageView.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FileUtils {

    public final static String TAG = "calteRel file";

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. The nested finally blocks
     * close both streams even when a read or write throws. An existing dst is truncated and
     * overwritten. Returns dst so the caller can chain.
     */
    public static File copyFile(@NonNull File src, @NonNull File dst) throws IOException {
        InputStream in = new FileInputStream(src);

        try {
            OutputStream out = new FileOutputStream(dst);

            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return dst;
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // The boolean result of delete is ignored, so a failed delete goes unnoticed.
            file.delete();
        }
    }

    /**
     * Reads one serialized object from the app's private files. Any failure, such as a missing
     * file or a class mismatch, is printed and yields null, so callers must handle null.
     */
    public static Object loadDataFromFile(@NonNull Context context, @NonNull String filename) {
        try {
            FileInputStream fis = context.openFileInput(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void loadImageFromAssets(@NonNull Context context,
                                           @NonNull ImageView imageView,
                                           @NonNull String dir,
                                           @NonNull String filename)
    {
        try {
            // The asset path is dir + "/" + filename. An IOException leaves the ImageView
            // unchanged.
            InputStream is = context.getAssets().open(dir + "/" + filename);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            imageView.setImageBitmap(bitmap);
            is.close();

        } catch (IOException ignored) { }
    }

    public static void writeToFile(@NonNull Context context, @NonNull File file, @NonNull Object objectToWrite) {
        try {
            // Only the file's name is used, so the object always lands in the app's files
            // directory whatever the parent of file. MODE_PRIVATE replaces earlier contents.
            // Exceptions are printed and swallowed.
            File target = new File(context.getFilesDir(), file.getName());
            if (target.exists() || target.createNewFile()) {
                try (FileOutputStream fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
                     ObjectOutputStream os = new ObjectOutputStream(fos)) {
                    os.writeObject(objectToWrite);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
