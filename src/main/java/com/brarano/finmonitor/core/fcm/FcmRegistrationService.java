package com.brarano.finmonitor.core.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;

import unnamed.ApiRequest;
import unnamed.EntityUtils;
import unnamed.DeviceSession;
import unnamed.RegisterDeviceInfoRequest;
import unnamed.SyncAdapterService;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class FcmRegistrationService extends IntentService {

    /**
     * This string names the worker thread and also serves as the lock in onHandleIntent.
     */
    public static final String serviceName = "FcmRegistrationService";

    public FcmRegistrationService() {
        super(serviceName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Oreo and later this service is started through startForegroundService, so it must
        // call startForeground promptly.
        if(EntityUtils.isAtLeastOreo()) {
            startForeground(1, SyncAdapterService.buildNotification(this,
                    getString(R.string.sync_data_message),
                    android.R.drawable.stat_notify_sync).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Registers the current push token with the server and stores whether
     * the registration succeeded.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // If no user is logged in, the method returns without touching the registered flag.
        if (!FinmonitorApp.instance.isLoggedIn()) {
            return;
        }
        try {
            // A string literal constant is one shared object, so registrations run one at a time
            // within the process.
            synchronized (serviceName) {
                String token = DeviceSession.getToken();
                boolean res = executeRegistration(token);
                DeviceSession.setRegistered(this, res);
            }
        } catch (Exception e) {
            // Any failure leaves the device marked unregistered.
            DeviceSession.setRegistered(this, false);
        }
    }

    /**
     * Sends the token to the server.
     *
     * @param token The push token.
     * @return the server result, or false on failure.
     */
    private static boolean executeRegistration(String token) {
        try {
            RegisterDeviceInfoRequest request = new RegisterDeviceInfoRequest(token);
            ApiRequest<Boolean> req = new ApiRequest<Boolean>(null, request);
            // A null result fails on unboxing inside this try, so it also yields false.
            Boolean res = req.execute();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
