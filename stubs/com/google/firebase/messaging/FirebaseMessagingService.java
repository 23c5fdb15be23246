// Stand-in for FCM's com.google.firebase.messaging.FirebaseMessagingService (a Google push service): a Service handed pushes by its start intents.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Start intents: ACTION_NEW_TOKEN with a "token" extra, or any other whose extras are a message's data. */
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override public IBinder onBind(Intent intent) { return null; }

    /** Handles the push on the main thread (the real service uses a worker thread) and stops. */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
        else if (intent != null && intent.getExtras() != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}
}
