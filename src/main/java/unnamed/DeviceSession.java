package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarano.finmonitor.FinmonitorApp;

import java.util.UUID;

/**
 * This installation's identity towards the server: its device id, its push token and whether the token is registered.
 */
public class DeviceSession {

    private static final String PREFS_NAME = "com.brarano.finmonitor.device";
    private static final String KEY_ID = "deviceId";
    private static final String KEY_TOKEN = "pushToken";
    private static final String KEY_REGISTERED = "registered";

    private DeviceSession() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The id the server knows this device by; created on first use. */
    public static synchronized String getId() {
        return getOrCreate(KEY_ID);
    }

    /** The push token of this installation; created on first use. */
    public static synchronized String getToken() {
        return getOrCreate(KEY_TOKEN);
    }

    /**
     * Runs only under the class lock. apply() writes to disk in the background, but later reads
     * see the new value at once.
     */
    private static String getOrCreate(String key) {
        SharedPreferences p = getPreferences(FinmonitorApp.instance);
        String value = p.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            p.edit().putString(key, value).apply();
        }
        return value;
    }

    /**
     * Unlike the id and token, takes a Context and is not synchronized.
     */
    public static void setRegistered(Context context, boolean registered) {
        getPreferences(context).edit().putBoolean(KEY_REGISTERED, registered).apply();
    }

    public static boolean isRegistered(Context context) {
        // An installation that never registered reads as not registered.
        return getPreferences(context).getBoolean(KEY_REGISTERED, false);
    }

    /** Forgets the id, the token and the registration. */
    public static synchronized void clear() {
        getPreferences(FinmonitorApp.instance).edit().clear().apply();
    }
}
