// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.formats.NativeAd: only its nested Image,
// the image asset type that adapters map.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }
}
