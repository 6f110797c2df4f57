// Stand-in for the start.io (StartApp) SDK entry point com.startapp.sdk.adsbase.StartAppSDK: initialisation with an
// app id (the callback runs on the main thread once done) and the test-ads switch.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class StartAppSDK {
    private static volatile boolean testAdsEnabled;
    private static volatile String appId;

    public static void setTestAdsEnabled(boolean enabled) {
        testAdsEnabled = enabled;
    }

    public static boolean isTestAdsEnabled() {
        return testAdsEnabled;
    }

    public static String getAppId() {
        return appId;
    }

    public static InitParams initParams(Context context, String appId) {
        return new InitParams(context, appId);
    }

    public static final class InitParams {
        private final Context context;
        private final String appId;
        private Runnable callback;

        InitParams(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public InitParams setCallback(Runnable callback) {
            this.callback = callback;
            return this;
        }

        public void init() {
            if (context == null) throw new IllegalArgumentException("context is null");
            StartAppSDK.appId = appId;
            Runnable done = callback;
            if (done != null) new Handler(Looper.getMainLooper()).post(done);
        }
    }
}
