/*
 * Immutable pair of label and colour for one legend row.
 */
package com.calterel.android.calterel.model;

/**
 * One legend entry: a colour dot and its text.
 */
public class LegendObject {

    private final String text;

    /** A colour int, as GradientDrawable.setColor takes it. */
    private final int color;

    public LegendObject(String text, int color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }
}
