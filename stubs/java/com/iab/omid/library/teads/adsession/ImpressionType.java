// Stand-in for the IAB OM SDK enum com.iab.omid.library.teads.adsession.ImpressionType.
package com.iab.omid.library.teads.adsession;

public enum ImpressionType {
    DEFINED_BY_JAVASCRIPT("definedByJavaScript"),
    UNSPECIFIED("unspecified"),
    LOADED("loaded"),
    BEGIN_TO_RENDER("beginToRender"),
    ONE_PIXEL("onePixel"),
    VIEWABLE("viewable"),
    AUDIBLE("audible"),
    OTHER("other");

    private final String impressionType;

    ImpressionType(String impressionType) {
        this.impressionType = impressionType;
    }

    @Override
    public String toString() {
        return impressionType;
    }
}
