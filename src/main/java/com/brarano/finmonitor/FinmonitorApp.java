package com.brarano.finmonitor;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: keeps the instance the app's helpers reach and creates the notification channels.
 */
public class FinmonitorApp extends Application {
    public static FinmonitorApp instance;
    public static final Tracker tracker = new Tracker();
    private final unnamed.DataService<Object> dataService = new unnamed.DataService<>();

    /** The in-memory store the request service keeps its results in, whatever their type. */
    @SuppressWarnings("unchecked")
    public <T> unnamed.DataService<T> getDataService() {
        return (unnamed.DataService<T>) dataService;
    }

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

    /** The name of the cloud account the user logged in with, or "" when logged out. */
    public String getAccountName() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("accountName", "");
    }

    public boolean isLoggedIn() {
        return !getAccountName().isEmpty();
    }

    /** Keeps an object in the in-memory store under the key (the user's data from the server, etc.). */
    public void storeObject(Object object, String key) {
        dataService.put(key, object);
    }

    /** The object kept under the key, or null. */
    public Object getStoredObject(String key) {
        return dataService.get(key);
    }

    /** The language the server answers in: the device's. */
    public String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    /** Screen tracking for analytics: the app sends nothing outside, so it is only logged. */
    public static void reportError(String screenName) {
        Log.d("Screen", screenName);
    }
}
