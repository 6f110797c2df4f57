// Stand-in for the Maps SDK utility library com.google.maps.android.ui.IconGenerator: draws a content view (in a
// container with an optional background) into a marker icon bitmap.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class IconGenerator {

    private final FrameLayout mContainer;
    private View mContentView;

    public IconGenerator(Context context) {
        // Starts with no background and no content, unlike the library, which inflates a
        // speech-bubble layout with a default text view.
        mContainer = new FrameLayout(context);
    }

    public void setBackground(Drawable background) {
        mContainer.setBackground(background);
    }

    public void setContentView(View contentView) {
        mContainer.removeAllViews();
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        mContainer.addView(contentView);
        mContentView = contentView;
    }

    public Bitmap makeIcon() {
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContainer.measure(measureSpec, measureSpec);
        int measuredWidth = mContainer.getMeasuredWidth();
        int measuredHeight = mContainer.getMeasuredHeight();
        mContainer.layout(0, 0, measuredWidth, measuredHeight);
        Bitmap r = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        r.eraseColor(android.graphics.Color.TRANSPARENT);
        Canvas canvas = new Canvas(r);
        mContainer.draw(canvas);
        return r;
    }
}
