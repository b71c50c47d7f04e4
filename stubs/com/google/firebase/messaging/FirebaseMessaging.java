/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging topic subscriptions: there is no messaging server here,
 * so the topics this installation subscribes to are kept in memory (and logged); nothing is sent anywhere.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        // Firebase strips a "/topics/" prefix; here it throws.
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        if (topics.add(topic)) {
            Log.d("FirebaseMessaging", "subscribed to /topics/" + topic);
        }
    }
}
