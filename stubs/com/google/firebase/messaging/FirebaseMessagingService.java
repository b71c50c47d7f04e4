/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a started service that takes a message as the
 * com.google.firebase.MESSAGING_EVENT intent whose extras hold it, builds the RemoteMessage from them and hands it
 * to onMessageReceived on a background thread, one message after another; it stops when none is left.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FirebaseMessagingService() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                        // Every message_type comes here; Firebase passes only "gcm" or untyped
                        // ones, the rest elsewhere.
                        onMessageReceived(new RemoteMessage(intent.getExtras()));
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called on a background thread for each message that arrives. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
