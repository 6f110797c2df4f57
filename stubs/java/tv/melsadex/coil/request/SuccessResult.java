// Stand-in for Coil's coil.request.SuccessResult, relocated by the Melsadex SDK as tv.melsadex.coil.
package tv.melsadex.coil.request;

import android.graphics.drawable.Drawable;

/**
 * Unlike Coil's, this result holds no data source, cache keys or sampling flag.
 */
public final class SuccessResult extends ImageResult {
    public SuccessResult(Drawable drawable, ImageRequest request) {
        super(drawable, request);
    }
}
