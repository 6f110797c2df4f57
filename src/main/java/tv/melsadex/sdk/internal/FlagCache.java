/*
 * Tracks one boolean flag per request key in a static map. The first request of a sequence (index
 * 0) resets the flag to false, and updateFlag turns it true once active settings arrive.
 */
package tv.melsadex.sdk.internal;

import java.util.HashMap;

public abstract class FlagCache {

    private static final HashMap<String, Boolean> flags = new HashMap<>();

    public static boolean isFlagged(AdRequest2 request) {
        String key = MainThreadRunner.getKey(request);

        // Resetting at index 0 keeps a flag set earlier under the same key from carrying into a
        // new sequence.
        if (request.getIndex() == 0) {
            flags.put(key, false);
        }

        // A key that was never reset or updated reads as false.
        if (flags.get(key) == null) {
            return false;
        }
        //noinspection ConstantConditions
        return flags.get(key);
    }

    public static void updateFlag(SettingsInfo settings, AdRequest2 request) {
        String key = MainThreadRunner.getKey(request);

        Boolean value = flags.get(key);
        if ((value == null || !value) && settings.isActive()) {
            flags.put(key, true);
        }
    }

}
