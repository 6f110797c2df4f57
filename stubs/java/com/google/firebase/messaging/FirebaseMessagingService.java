// Stand-in for FCM's messaging service base class (firebase-messaging needs a Firebase project): a plain Service
// whose hooks the app overrides; nothing delivers messages here except a caller of onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
