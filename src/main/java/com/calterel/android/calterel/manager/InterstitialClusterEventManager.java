package com.calterel.android.calterel.manager;

import android.content.Context;

/**
 * Whether the user belongs to the audience that remote config marks as frequent (predicted to start more than four
 * sessions, or more than two a week); interstitial events and the menu treat that audience apart.
 */
public final class InterstitialClusterEventManager {

    private InterstitialClusterEventManager() {
    }

    public static boolean isUserInCluster(Context context) {
        FirebaseRemoteConfigManager remoteConfig = FirebaseRemoteConfigManager.getInstance();
        return remoteConfig.getUserWillAStartSessionMoreThan4() || remoteConfig.getUserWillAStartSessionMoreThan2Weekly();
    }
}
