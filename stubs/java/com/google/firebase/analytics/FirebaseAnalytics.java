// Stand-in for Firebase Analytics (firebase-analytics is not usable here): keeps the user properties, consent and
// current screen of this process and logs each event; nothing is sent.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {
    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static FirebaseAnalytics instance;
    private final Map<String, String> userProperties = new HashMap<>();
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private String currentScreen;
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only collectionEnabled gates this. Consent set via setConsent is ignored, unlike Firebase,
     * where denied ANALYTICS_STORAGE stops storing analytics data.
     */
    public synchronized void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.d("FirebaseAnalytics", "event " + name + " " + params + " screen=" + currentScreen);
        }
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public synchronized void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }
}
