// Stand-in for the segmented_control library's com.alanvan.segmented_control.SegmentedControlButton: one segment of a
// SegmentedControlGroup, a text label that shows its selected state.
package com.alanvan.segmented_control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class SegmentedControlButton extends TextView {

    public SegmentedControlButton(Context context) {
        this(context, null);
    }

    public SegmentedControlButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }
}
