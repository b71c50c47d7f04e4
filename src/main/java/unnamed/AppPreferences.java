package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings read outside the settings screens.
 */
public class AppPreferences {
    /** Name of the general settings' preferences XML and title string. */
    public static final String SETTINGS_TITLE_RES_NAME = "settings";
    /** Keys of the general settings' entries: security screen, account (log in/out), restore, clear data,
     * data sync screen, SMS reading screen. */
    public static final String PRIMARY_PREFERENCE_KEY = "security";
    public static final String SECONDARY_PREFERENCE_KEY = "account";
    public static final String ANALYTICS_KEY = "restore";
    public static final String LANGUAGE_KEY = "clear_data";
    public static final String SHARE_DATA_ITEM_KEY = "data_sync";
    public static final String SHARE_KEY = "sms_settings";

    /** Records whether the main screen has been opened since the last start from scratch ("main_activity_opened"). */
    public static boolean isMainActivityOpened() {
        // Uses the application instance, so it works without an Activity. Off until
        // setMainActivityOpened writes true.
        return PreferenceManager.getDefaultSharedPreferences(com.brarano.finmonitor.FinmonitorApp.instance)
                .getBoolean("main_activity_opened", false);
    }

    public static void setMainActivityOpened(boolean opened) {
        // apply() writes to disk in the background, but a read right after already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(com.brarano.finmonitor.FinmonitorApp.instance)
                .edit().putBoolean("main_activity_opened", opened).apply();
    }


    public static boolean isDarkThemeEnabled(Context context) {
        // Off unless the user turned it on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false);
    }

    public static boolean isSmsReadingAllowed(Context context) {
        // True only if the user enabled SMS reading and RECEIVE_SMS is granted. Revoking the
        // permission turns it off without changing the stored setting.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sms_reading", false)
                && context.checkCallingOrSelfPermission(android.Manifest.permission.RECEIVE_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** The code of the currency the exchange rates are shown against ("base_rate_code"; the device's currency by default). */
    public static String getBaseRateCode() {
        String defaultCode;
        try {
            // Currency.getInstance throws IllegalArgumentException when the default locale has no
            // country or no known currency. Then USD becomes the default.
            defaultCode = java.util.Currency.getInstance(java.util.Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            defaultCode = "USD";
        }
        // A stored code always wins over the device's currency.
        return PreferenceManager.getDefaultSharedPreferences(com.brarano.finmonitor.FinmonitorApp.instance)
                .getString("base_rate_code", defaultCode);
    }

    public static void setBaseRateCode(String code) {
        // The code is stored as given, with no check that it is a known currency.
        PreferenceManager.getDefaultSharedPreferences(com.brarano.finmonitor.FinmonitorApp.instance)
                .edit().putString("base_rate_code", code).apply();
    }

    /** Whether the calculator shows its wide keypad (memory row on top, 5 keys a row; "keypad_wide", on by default) rather than the compact one. */
    public static boolean isAutoUpdateEnabled() {
        // Reads "keypad_wide" whatever the method name says.
        return PreferenceManager.getDefaultSharedPreferences(com.brarano.finmonitor.FinmonitorApp.instance)
                .getBoolean("keypad_wide", true);
    }

    /** Whether the calculator opens by itself on a new operation ("auto_open_calculator", on by default). */
    public static boolean isExportEnabled() {
        // Reads "auto_open_calculator".
        return PreferenceManager.getDefaultSharedPreferences(com.brarano.finmonitor.FinmonitorApp.instance)
                .getBoolean("auto_open_calculator", true);
    }

    /** Whether a list row's swipe menu offers "edit" and a long press shows the row's operations ("swipe_menu_edit"); else the menu offers "operations". */
    public static boolean isBackupEnabled() {
        // Reads "swipe_menu_edit", off by default.
        return PreferenceManager.getDefaultSharedPreferences(com.brarano.finmonitor.FinmonitorApp.instance)
                .getBoolean("swipe_menu_edit", false);
    }

    /** Whether edited receipts are turned black and white (the receipt colour mode, "receipt_color_mode", off by default). */
    public static boolean isReceiptColorModeEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(com.brarano.finmonitor.FinmonitorApp.instance)
                .getBoolean("receipt_color_mode", false);
    }

    public static void setReceiptColorModeEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(com.brarano.finmonitor.FinmonitorApp.instance)
                .edit().putBoolean("receipt_color_mode", enabled).apply();
    }
}
