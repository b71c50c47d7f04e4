package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings read outside the settings screens.
 */
public class AppPreferences {

    public static boolean isDarkThemeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false);
    }
}
