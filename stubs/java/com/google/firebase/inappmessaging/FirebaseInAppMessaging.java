// Stand-in for Firebase In-App Messaging (not usable here): no campaign is configured, so a triggered event shows
// nothing; events are logged.
package com.google.firebase.inappmessaging;

import android.util.Log;

public class FirebaseInAppMessaging {
    private static FirebaseInAppMessaging instance;

    public static synchronized FirebaseInAppMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseInAppMessaging();
        }
        return instance;
    }

    public void triggerEvent(String eventName) {
        Log.d("FirebaseInAppMessaging", "trigger " + eventName);
    }
}
