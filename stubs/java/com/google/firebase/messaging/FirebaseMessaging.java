// Stand-in for Firebase Cloud Messaging's client (firebase-messaging needs a Firebase project): the device token
// is a random id made once per process; topic subscriptions are kept in memory. Results come as completed Tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    /**
     * A new token each process start, unlike FCM, whose token persists across launches until
     * rotated.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");
    private final Set<String> topics = Collections.synchronizedSet(new HashSet<>());

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
