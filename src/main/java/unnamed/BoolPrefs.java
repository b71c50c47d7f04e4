package unnamed;

import android.preference.PreferenceManager;

import com.brarano.finmonitor.FinmonitorApp;

public class BoolPrefs {

    public static boolean getBoolPref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getBoolean(key, false);
    }

    public static void setBoolPref(String key, boolean bool) {
        PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).edit().putBoolean(key, bool).apply();
    }

}
