// Stand-in for Coil's coil.request.ImageRequest, relocated by the Melsadex SDK as tv.melsadex.coil: what to load.
package tv.melsadex.coil.request;

import android.content.Context;

/**
 * Only context and data are kept; Coil's other builder options, such as targets, sizes and
 * transformations, do not exist here.
 */
public final class ImageRequest {
    private final Context context;
    private final Object data;

    private ImageRequest(Builder builder) {
        this.context = builder.context;
        this.data = builder.data;
    }

    public Context getContext() {
        return context;
    }

    public Object getData() {
        return data;
    }

    public static final class Builder {
        private final Context context;
        private Object data;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder data(Object data) {
            this.data = data;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(this);
        }
    }
}
