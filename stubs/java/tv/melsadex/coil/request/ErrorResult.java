// Stand-in for Coil's coil.request.ErrorResult, relocated by the Melsadex SDK as tv.melsadex.coil.
package tv.melsadex.coil.request;

import android.graphics.drawable.Drawable;

public final class ErrorResult extends ImageResult {
    private final Throwable throwable;

    public ErrorResult(Drawable drawable, ImageRequest request, Throwable throwable) {
        super(drawable, request);
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
