package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.scheduler.ReminderReceiver;

import java.util.Calendar;

public class DailyReminderHelper
{
    public static boolean isDailyReminderEnabled()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance);
        // A missing key counts as enabled, so the reminder is on until the user turns it off.
        return prefs.getBoolean("daily_reminder", true);
    }

    /**
     * Returns today's date at the stored reminder time, with seconds and milliseconds zeroed. It
     * falls back to 18:00 when the stored value is missing, malformed or out of range.
     */
    public static Calendar getDailyReminderTime()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        String reminderTime = PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).
                getString("daily_reminder_time", "18:00");

        // Only an "H:M" pair is accepted. For example, "7:5" gives 07:05, while "25:00", "7:x" or
        // "7:5:0" leave 18:00.
        String[] split = reminderTime.split(":");
        if (split.length == 2) {
            try {
                int hour = Integer.parseInt(split[0]);
                int min = Integer.parseInt(split[1]);

                if (hour >= 0 && hour <= 23 && min >= 0 && min <= 59) {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, min);
                }
            } catch (Exception ignored) {
            }
        }

        return calendar;
    }

    public static void scheduleReminder(Context context)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent reminderIntent = new Intent(context, ReminderReceiver.class);
        // The same intent and request code 0 always give the same PendingIntent.
        // FLAG_UPDATE_CURRENT reuses it, so scheduling replaces the earlier alarm and cancel below
        // removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (isDailyReminderEnabled() && FinmonitorApp.instance.isLoggedIn()) {
            Calendar calendar = getDailyReminderTime();
            // If today's reminder time has already passed, schedule it for tomorrow.
            if (calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // setExactAndAllowWhileIdle also fires in Doze. Both exact alarms fire once; only the
            // setRepeating branch repeats daily by itself.
            if (EntityUtils.isAtLeastMarshmallow()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else if (EntityUtils.isAtLeastKitKat()) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * The time is stored without zero padding, so 9 and 5 give "9:5", which getDailyReminderTime
     * parses back. Disabling keeps the old time. apply() updates the in-memory values at once, so
     * the reschedule below sees the new settings.
     */
    public static void saveDailyReminder(boolean enabled, int hours, int minutes)
    {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).edit();
        preferences.putBoolean("daily_reminder", enabled);
        if (enabled)
            preferences.putString("daily_reminder_time", String.format("%s:%s", hours, minutes));
        preferences.apply();

        scheduleReminder(FinmonitorApp.instance);
    }

    public static CharSequence formatReminderTime(Context context)
    {
        boolean format24 = DateFormat.is24HourFormat(context);
        // A 12-hour locale gets "h:mm a", such as "6:00 PM". A 24-hour locale uses the hour
        // pattern from EntityUtils.
        return DateFormat.format((!format24 ? "h" : EntityUtils.getHourPattern()) + ":mm" + (!format24 ? " a" : ""), getDailyReminderTime());
    }
}
