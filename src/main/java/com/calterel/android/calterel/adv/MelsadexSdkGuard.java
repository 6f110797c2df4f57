/*
 * Records whether the Melsadex SDK was set up under a remote-config flag. configure must run
 * before isEnabled can return true.
 */
package com.calterel.android.calterel.adv;

import android.app.Application;

import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.fentario.OBSDK.OutbrainException;

import tv.melsadex.sdk.MelsadexSDK;

public final class MelsadexSdkGuard {
    private static boolean configured = false;

    private MelsadexSdkGuard() {}

    public static void configure(Application application) {
        // Reset first so that a disabled flag or a failed setup leaves the guard off, even after
        // an earlier successful call.
        configured = false;
        if (!FirebaseRemoteConfigManager.getInstance().isAdvMelsadexSdkEnabled()) {
            return;
        }

        try {
            MelsadexSDK.INSTANCE.configure(application, "YOUR_MELSADEX_PARTNER_KEY");
            // Reached only when the SDK call returns without throwing. A caught exception leaves
            // the flag false.
            configured = true;
        } catch (OutbrainException ignored) {
        }
    }

    public static boolean isEnabled() {
        // The flag is read again here, so switching it off remotely disables the SDK without
        // another configure call.
        return configured && FirebaseRemoteConfigManager.getInstance().isAdvMelsadexSdkEnabled();
    }
}
