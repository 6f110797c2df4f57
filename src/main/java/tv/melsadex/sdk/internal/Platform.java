/*
 * Maps string codes to platforms. fromValue checks each constant and falls back to NONE for
 * unknown or null input: "2" yields ANDROID, "5" yields NONE.
 */
package tv.melsadex.sdk.internal;

enum Platform {
    NONE("0"),
    ALL("1"),
    ANDROID("2"),
    IOS("3");

    private final String value;

    String getValue() {
        return value;
    }

    Platform(String value) {
        this.value = value;
    }


    static Platform fromValue(String value) {
        for (Platform p : values()) {
            if (p.getValue().equals(value)) return p;
        }
        return NONE;
    }
}
