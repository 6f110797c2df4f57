/*
 * Supplies fixed colors: a white background, and near-black text whether or not the text is lead
 * text.
 */
package tv.melsadex.sdk.internal;

import android.graphics.Color;

class DefaultColorScheme implements ColorScheme {

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public int getTextColor(boolean isLeadText) {
        return Color.rgb(16, 16, 16);
    }
}
