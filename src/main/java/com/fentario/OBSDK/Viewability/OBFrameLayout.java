/*
 * Adds no behaviour to FrameLayout, so its type alone marks the container. Both constructors only
 * pass through, so it can be created from code or from an XML layout.
 */
package com.fentario.OBSDK.Viewability;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container a publisher puts one recommendation in, so its viewability can be measured
 * (see ExploreMoreHelper.configureViewabilityPerListingFor).
 */
public class OBFrameLayout extends FrameLayout {
    public OBFrameLayout(Context context) {
        super(context);
    }

    public OBFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
