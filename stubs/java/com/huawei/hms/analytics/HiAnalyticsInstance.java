// Stand-in for Huawei HMS Analytics (the HMS SDK is not served here): keeps the user profile and current screen of
// this process and logs events while collection is enabled; nothing is sent.
package com.huawei.hms.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class HiAnalyticsInstance {
    private final Map<String, String> userProfile = new HashMap<>();
    private boolean enabled = true;
    private String currentScreen;

    HiAnalyticsInstance() {
    }

    public synchronized void onEvent(String eventId, Bundle params) {
        if (enabled) {
            Log.d("HiAnalytics", "event " + eventId + " " + params + " screen=" + currentScreen);
        }
    }

    public synchronized void setAnalyticsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The activity and the class override are ignored; the real SDK also records the screen class.
     */
    public synchronized void setCurrentActivity(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }

    public synchronized void setUserProfile(String name, String value) {
        userProfile.put(name, value);
    }
}
