/*
 * Declares one initialization hook that takes an Android Context and a partner key.
 */
package tv.melsadex.sdk.internal;

import android.content.Context;

public interface ContextInitializer {

    void initialize(Context context, String partnerKey);
}
