package com.fentario.OBSDK.SFWebView;

/**
 * Override for the horizontal swipe action.
 * */
enum SDKHorizontalSwipeControlOverride {
    /**
     * Value represents no override.
     * */
    NONE("0"),
    /**
     * Value represents permit action on all platform.
     * */
    ALL("1"),
    /**
     * Value represents permit action on Android only.
     * */
    ANDROID("2"),
    /**
     * Value represents permit action on IOS only.
     * */
    IOS("3");

    /**
     * Null or unmatched input yields NONE instead of failing. Matching is exact, so " 1" or "01"
     * also give NONE.
     */
    static SDKHorizontalSwipeControlOverride fromValue(String value) {
        for (SDKHorizontalSwipeControlOverride override : SDKHorizontalSwipeControlOverride.values()) {
            if (override.getValue().equals(value)) {
                return override;
            }
        }
        return NONE;
    }

    private final String value;

    /**
     * Return the numeric representation of the value
     */
    String getValue() {
        return value;
    }

    SDKHorizontalSwipeControlOverride(String value) {
        this.value = value;
    }
}
