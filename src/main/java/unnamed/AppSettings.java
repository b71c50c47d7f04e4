package unnamed;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;

import java.util.Calendar;

public class AppSettings {
    public static void applyTheme(Activity activity, boolean useDarkTheme) {
        activity.setTheme(useDarkTheme ? R.style.Theme_Finmonitor_Dark : R.style.Theme_Finmonitor_Light);
        activity.getWindow().setBackgroundDrawableResource(useDarkTheme ? R.color.bg_color_dark : R.color.bg_color_light);
    }

    public static int getStartPage() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance)
                .getString("start_page", "0"));
    }

    public static int getStartPageTitleRes() {
        switch (getStartPage()) {
            default:
                return R.string.dashboard;
            case 1:
                return R.string.operations;
            case 2:
                return R.string.purposes;
            case 3:
                return R.string.linear;
            case 4:
                return R.string.circle;
            case 5:
                return R.string.monthly;
            case 6:
                return R.string.accounts;
            case 7:
                return R.string.categories;
            case 8:
                return R.string.currencies;
        }
    }

    public static boolean isAnimationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getBoolean("animation", true);
    }

    public static int getFirstDayOfWeek2() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance)
                .getString("first_day_of_week", String.valueOf(Calendar.getInstance().getFirstDayOfWeek())));
    }

    public static int getFirstDayOfMonth() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance)
                .getString("first_day_of_month", "1"));
    }
}
