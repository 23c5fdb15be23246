// Stand-in for FCM's com.google.firebase.messaging.RemoteMessage: a push message's data.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /** The data are the bundle's String values, less FCM's own keys ("from", "google.*", "gcm.*"), as in the real one. */
    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm."))
                data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() { return data; }
}
