/*
 * Maps each constant to one fixed string, returned by getValue, so callers share a single spelling
 * per key instead of repeating literals.
 */
package tv.melsadex.sdk.internal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BridgeKey {
    HEIGHT("height"),
    BRIDGE_PARAMS("bridgeParams"),
    URL("url"),
    EVENT("event"),
    PAYLOAD("payload"),
    SETTINGS("settings"),
    FEED_END("feedEnd"),


    PARENT_WIDGET_ID("parentWidgetId"),
    ERROR_MSG("errorMsg"),
    NAME("name"),
    TYPE("type"),
    ORG_URL("orgUrl");

    private final String value;

    BridgeKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Kotlin EnumEntries list of every constant, built once from values().
     */
    private static final EnumEntries<BridgeKey> ENTRIES = EnumEntriesKt.enumEntries(values());
}
