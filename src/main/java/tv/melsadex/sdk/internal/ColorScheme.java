package tv.melsadex.sdk.internal;

public interface ColorScheme {

    /**
     * Returns the background color as a packed ARGB int, like the text color.
     */
    int getBackgroundColor();

    /**
     * Get text color for the provided type
     *
     * @param isLeadText a flag for the kind of text
     * @return the text color as a packed ARGB int
     */
    int getTextColor(boolean isLeadText);
}
