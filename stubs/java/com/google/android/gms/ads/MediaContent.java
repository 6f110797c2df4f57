// Stand-in for the Google Mobile Ads SDK interface com.google.android.gms.ads.MediaContent: a native ad's main media.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {

    float getAspectRatio();

    boolean hasVideoContent();

    Drawable getMainImage();
}
