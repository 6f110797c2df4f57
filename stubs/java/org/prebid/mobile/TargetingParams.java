// Stand-in for Prebid Mobile org.prebid.mobile.TargetingParams: the global targeting sent with bid requests.
package org.prebid.mobile;

public class TargetingParams {

    private static String globalOrtbConfig;

    private TargetingParams() {
    }

    public static synchronized void setGlobalOrtbConfig(String config) {
        globalOrtbConfig = config;
    }

    public static synchronized String getGlobalOrtbConfig() {
        return globalOrtbConfig;
    }
}
