// Stand-in for the Huawei Map Kit (HMS) com.huawei.hms.maps.model.BitmapDescriptor: a marker / overlay image (a
// bitmap, or the default marker of a hue).
package com.huawei.hms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The image, or null for a default marker. */
    Bitmap getBitmap() {
        return bitmap;
    }

    float getHue() {
        return hue;
    }
}
