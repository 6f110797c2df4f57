// Stand-in for Coil's coil.request.ImageResult, relocated by the Melsadex SDK as tv.melsadex.coil.
package tv.melsadex.coil.request;

import android.graphics.drawable.Drawable;

public abstract class ImageResult {
    private final Drawable drawable;
    private final ImageRequest request;

    ImageResult(Drawable drawable, ImageRequest request) {
        this.drawable = drawable;
        this.request = request;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public ImageRequest getRequest() {
        return request;
    }
}
