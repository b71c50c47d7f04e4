/*
 * When the push token changes, marks the device as unregistered, starts FcmRegistrationService to
 * register it again, then subscribes to every topic in globalTopics and hands the token to
 * AppEventsLogger.b.
 */
package com.brarano.finmonitor.core.fcm;

import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceIdService;

import android.support.v4.content.ContextCompat;
import unnamed.DeviceSession;
import unnamed.TopicManager;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String[] globalTopics = new String[]{"global"};

    /**
     * Marks the stored token as unregistered, starts the registration service
     * and re-subscribes to the global topics.
     */
    @Override
    public void onTokenRefresh() {
        // Cleared first so the flag stays false until FcmRegistrationService stores its own
        // result.
        DeviceSession.setRegistered(this, false);
        ContextCompat.startForegroundService(this,
               new Intent(FcmInstanceIDListenerService.this,
               		FcmRegistrationService.class));
        try {
            // Locks on this service instance; failures inside are only printed, and the
            // registration service has already been started.
            synchronized (FcmInstanceIDListenerService.this) {
                subscribeToGlobalTopics();
                AppEventsLogger.b(DeviceSession.getToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void subscribeToGlobalTopics() {
        for (String topic : globalTopics) {
            TopicManager.getInstance().subscribe(topic);
        }
    }
}
