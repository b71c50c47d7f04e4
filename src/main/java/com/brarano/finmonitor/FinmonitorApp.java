package com.brarano.finmonitor;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The application: keeps the instance the app's helpers reach and creates the notification channels.
 */
public class FinmonitorApp extends Application {
    public static FinmonitorApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("default",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("service",
                getString(R.string.background_work), NotificationManager.IMPORTANCE_LOW));
    }
}
