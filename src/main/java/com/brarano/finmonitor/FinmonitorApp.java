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
    /**
     * Set in onCreate, so it stays null until the application object's onCreate has run.
     */
    public static FinmonitorApp instance;
    public static final Tracker tracker = new Tracker();
    private final unnamed.DataService<Object> dataService = new unnamed.DataService<>();

    /** The in-memory store the request service keeps its results in, whatever their type. */
    @SuppressWarnings("unchecked")
    public <T> unnamed.DataService<T> getDataService() {
        // One store holds values of every type. The caller's T must match what was put under the
        // key, or a ClassCastException is thrown where the value is used, not here.
        return (unnamed.DataService<T>) dataService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Channels must exist before anything posts to them. UpdateWidgetService posts its
        // foreground notification on "service".
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates its name. Importance changed here
        // never reaches installs that already have the channel.
        manager.createNotificationChannel(new NotificationChannel("default",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("service",
                getString(R.string.background_work), NotificationManager.IMPORTANCE_LOW));
    }

    /** The name of the cloud account the user logged in with, or "" when logged out. */
    public String getAccountName() {
        // The default is "", so callers test isEmpty() and never get null from here.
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

    /** Drops the object kept under the key; it is loaded anew when next needed. */
    public void removeStoredObject(String key) {
        dataService.remove(key);
    }

    /** Keeps the user's sharing state the server sent and tells the screens that show it. */
    public void handleShareData(unnamed.UserInfo shareData, String key) {
        storeObject(shareData, key);
        // The data is stored before the broadcast, so a screen reacting to the broadcast already
        // reads the new state.
        unnamed.BroadcastHelper.get(this).send(new android.content.Intent("ACTION_SHARE_CHENGED"));
    }

    /** Forgets the signed-in account and its user data. */
    public void clearAccount() {
        // apply() updates the in-memory preferences at once, so isLoggedIn() is false right after
        // this call, before the disk write ends.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("accountName").apply();
        // The user data is stored under AccountSyncTask.TAG.
        removeStoredObject(unnamed.AccountSyncTask.TAG);
    }

    /**
     * The app leaves for an outside activity (the camera) whose result the request under the key will work on:
     * the result kept under the key belongs to the old picture, so it is dropped.
     */
    public void markExternalLaunch(String key) {
        removeStoredObject(key);
    }

    /** Starts the activity as the only one of a new task, closing the app's others. */
    public void startActivityAsRoot(android.app.Activity activity, Class<? extends android.app.Activity> activityClass) {
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
        activity.startActivity(new android.content.Intent(activity, activityClass)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** The device's own language, whatever language the app was switched to. */
    public String getDefaultLanguage() {
        // The system Resources are not changed by setLanguage's updateConfiguration, so this keeps
        // the device locale. Index 0 is the top preferred locale.
        return android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    /** Switches the app to the language (a code such as "en") and recreates the activity in it. */
    @SuppressWarnings("deprecation")
    public void setLanguage(android.app.Activity activity, String language) {
        java.util.Locale locale = new java.util.Locale(language);
        // From here on, Locale.getDefault() gives this language, and getLanguage() returns it.
        java.util.Locale.setDefault(locale);
        // Both the application's and the activity's resources are updated. Strings loaded through
        // either would otherwise keep the old language.
        for (android.content.res.Resources resources : new android.content.res.Resources[]{getResources(), activity.getResources()}) {
            // A copy is edited so the live configuration is not changed in place before
            // updateConfiguration applies it.
            android.content.res.Configuration configuration = new android.content.res.Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        // Views already inflated hold the old strings; recreate rebuilds them in the new language.
        activity.recreate();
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
