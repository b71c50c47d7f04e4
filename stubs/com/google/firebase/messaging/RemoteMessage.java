/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (its getters are obfuscated in the app as a() and b()):
 * a message as it reaches the app in the MESSAGING_EVENT intent's extras. a() is the data map (every extra that is
 * not one of the transport's own keys: "from", "collapse_key", "message_type" and the "google."/"gcm." ones),
 * b() is the message's type, the collapse key the server sends it under ("gcmSync", "message", ...).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final String type;
    private final String from;

    public RemoteMessage(Bundle extras) {
        Map<String, String> values = new HashMap<>();
        String collapseKey = null;
        String sender = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if ("collapse_key".equals(key)) {
                    collapseKey = value != null ? value.toString() : null;
                } else if ("from".equals(key)) {
                    sender = value != null ? value.toString() : null;
                } else if (!"message_type".equals(key) && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && value != null) {
                    // Non-string extras go in as toString() here; Firebase's data map keeps only
                    // string values.
                    values.put(key, value.toString());
                }
            }
        }
        this.data = Collections.unmodifiableMap(values);
        this.type = collapseKey;
        this.from = sender;
    }

    /** The data payload. */
    public Map<String, String> a() {
        return data;
    }

    /** The message type (the collapse key), or null. */
    public String b() {
        return type;
    }

    /** The sender: a sender id or "/topics/NAME". */
    public String getFrom() {
        return from;
    }
}
