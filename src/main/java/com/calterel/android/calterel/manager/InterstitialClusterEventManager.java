/*
 * Answers whether the user is in the interstitial cluster by reading the remote config flag held
 * by FirebaseRemoteConfigManager at the time of the call.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;

/**
 * Whether the user belongs to the interstitial cluster: remote config serves interst_cluster_active per user (its
 * audience conditions pick the cluster), and interstitial events and the menu treat that audience apart.
 */
public final class InterstitialClusterEventManager {

    private InterstitialClusterEventManager() {
    }

    public static boolean isUserInCluster(Context context) {
        return FirebaseRemoteConfigManager.getInstance().isInterstitialClusterEnabled();
    }
}
