/*
 * Maps each event constant to its fixed string, returned by getValue; the strings mix camelCase,
 * colon and hyphen forms, so they must be matched exactly.
 */
package tv.melsadex.sdk.internal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EventType {
    GOOGLE_ADS_DETECTED("onNativeGoogleAdsCardDetected"),
    GOOGLE_ADS_OFFSET("onNativeGoogleAdsOffsetChanged"),
    EXPLORE_MORE_CLOSE("explore-more:close"),
    CLICK("click"),
    ZETA_LOCK("zetaLock"),
    ZETA_UNLOCK("zetaUnlock"),
    FILL("fill"),
    NO_FILL("no-fill");

    private final String value;

    EventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Kotlin EnumEntries list of every constant, built once from values().
     */
    private static final EnumEntries<EventType> ENTRIES = EnumEntriesKt.enumEntries(values());
}
