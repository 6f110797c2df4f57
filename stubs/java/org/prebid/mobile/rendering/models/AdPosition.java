// Stand-in for Prebid Mobile org.prebid.mobile.rendering.models.AdPosition: the OpenRTB ad positions.
package org.prebid.mobile.rendering.models;

public enum AdPosition {
    UNDEFINED(-1), UNKNOWN(0), ABOVE_THE_FOLD(1), LOCKED(2), BELOW_THE_FOLD(3), HEADER(4), FOOTER(5), SIDEBAR(6),
    FULLSCREEN(7);

    private final int value;

    AdPosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
