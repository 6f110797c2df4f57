/*
 * Subclass of the connector's round image view that adds a one-argument setImageUrl; the
 * constructors only pass through.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for the connector's round avatar view (ring colour and size, picture loaded from a URL at the
 * view's size).
 */
public class BDCircleImageView extends com.calrolin.bdarenaconnector.ui.BDCircleImageView {

    public BDCircleImageView(Context context) {
        super(context);
    }

    public BDCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BDCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url) {
        // Uses the view's current size, which is 0 by 0 before the first layout.
        setImageUrl(url, getWidth(), getHeight());
    }
}
