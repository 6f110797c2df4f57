/*
 * Keeps single-line text within the view's width by stepping its size down one pixel at a time
 * from the size it had when it was created. It refits on every setText(String) call and every size
 * change.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line TextView whose text shrinks (down to MIN_TEXT_SIZE_SP) until it fits the view's width.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every fit starts from this size, so a short text that replaces a long one grows back.
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    public void setText(String text) {
        super.setText(text);
        // Before layout the width is 0 and fit returns at once; onSizeChanged fits the text later.
        fit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w);
    }

    private void fit(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || getText() == null) {
            return;
        }
        float minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        float size = maxTextSize;
        // Trial sizes are measured on the paint alone, so the view is resized only once, with the
        // final size.
        getPaint().setTextSize(size);
        while (size > minPx && getPaint().measureText(getText().toString()) > available) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
