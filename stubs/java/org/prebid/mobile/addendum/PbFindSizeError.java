// Stand-in for Prebid Mobile org.prebid.mobile.addendum.PbFindSizeError.
package org.prebid.mobile.addendum;

public final class PbFindSizeError {

    public static final int NO_WEBVIEW = 1;
    public static final int NO_HTML = 2;
    public static final int NO_SIZE_OBJECT = 3;

    private final int code;
    private final String description;

    PbFindSizeError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "PbFindSizeError{code=" + code + ", description='" + description + "'}";
    }
}
