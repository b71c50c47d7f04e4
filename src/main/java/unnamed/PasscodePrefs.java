package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;

public class PasscodePrefs {
    public static boolean isPasscodeLocked() {
        return PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getBoolean("pref_passcode_lock", false);
    }

    public static void setPasscodeLocked(boolean b) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).edit();
        pref.putBoolean("pref_passcode_lock", b);
        if (!b) {
            pref.remove("pref_dotpattern");
            pref.remove("pref_pincode");
        }
        pref.apply();
    }

    public static void setDotPattern(char[] chars) {
        PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).edit().putString("pref_dotpattern", String.valueOf(chars)).apply();
    }

    public static char[] getDotPattern() {
        return PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getString("pref_dotpattern", "").toCharArray();
    }

    public static void setPincode(String s) {
        PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).edit().putString("pref_pincode", s).apply();
    }

    public static String getPincode() {
        return PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getString("pref_pincode", "");
    }

    public static void changePasscode(Context context, String type, String password) {
        final boolean wasLocked = isPasscodeLocked();
        final boolean isLocked = !TextUtils.isEmpty(type) && !TextUtils.isEmpty(password);
        if (isLocked) {
            setPasscodeLockType(type);
            switch (type) {
                case "0":
                    setPincode(password);
                    break;
                case "1":
                    setDotPattern(password.toCharArray());
                    break;
            }
            setPasscodeLocked(true);
        } else {
            setPasscodeLocked(false);
        }
        if (wasLocked != isLocked) {
            BroadcastHelper.get(context).send(new Intent("ACTION_RESTART_APP_AFTER_PASSCODE_CHANGED"));
        }
    }

    public static void setPasscodeLockType(String type) {
        PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).edit().putString("pref_passcode_lock_type", type).apply();
    }

    public static String getPasscodeLockType() {
        return PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getString("pref_passcode_lock_type", "0");
    }

    public static boolean isEnterLocked() {
        return isPasscodeLocked() && PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getBoolean("enterLocked", true);
    }

    public static void setEnterLocked(boolean b) {
        PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).edit().putBoolean("enterLocked", b && isPasscodeLocked()).apply();
    }

    public static boolean isProtectWidget() {
        return PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getBoolean("protect_widget", false);
    }

    public static void setProtectWidget(boolean b) {
        PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).edit().putBoolean("protect_widget", b).apply();
    }

    public static boolean isFingerprint() {
        return PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getBoolean("fingerprint", false);
    }

    public static void setFingerprint(boolean b) {
        PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).edit().putBoolean("fingerprint", b).apply();
    }
}
