// Stand-in for the Coil image loader that the Melsadex SDK ships relocated as tv.melsadex.coil (coil.ImageLoader):
// execute() downloads the request's URL and decodes it into a BitmapDrawable, on the calling thread.
package tv.melsadex.coil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.melsadex.coil.request.ErrorResult;
import tv.melsadex.coil.request.ImageRequest;
import tv.melsadex.coil.request.ImageResult;
import tv.melsadex.coil.request.SuccessResult;

/**
 * Unlike Coil, this loader keeps no memory or disk cache and turns any data into a URL via
 * toString(), so the files, resource ids and content URIs that Coil accepts fail here.
 */
public class ImageLoader {
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public ImageResult execute(ImageRequest request) {
        Object data = request.getData();
        if (data == null) {
            return new ErrorResult(null, request, new IllegalArgumentException("The request's data is null."));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(data.toString()).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new ErrorResult(null, request, new IOException("HTTP " + code + " for " + data));
            }
            Bitmap bitmap;
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                return new ErrorResult(null, request, new IOException("Cannot decode " + data));
            }
            return new SuccessResult(new BitmapDrawable(context.getResources(), bitmap), request);
        } catch (IOException | RuntimeException e) {
            return new ErrorResult(null, request, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
