package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers: today's bounds and comparisons by calendar day.
 */
public class AppContext {

    public static Calendar newCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Midnight at the start of today, in the default time zone.
     */
    public static Calendar getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar getTodayEnd() {
        Calendar calendar = getTodayStart();
        // One day on, minus 1 ms, gives 23:59:59.999 of today, an inclusive upper bound.
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar;
    }

    public static boolean isSameDay(Date first, Date second) {
        return dayOf(first) == dayOf(second);
    }

    public static boolean isSameDay(Calendar first, Calendar second) {
        return dayOf(first) == dayOf(second);
    }

    public static boolean isBefore(Calendar first, Calendar second) {
        return dayOf(first) < dayOf(second);
    }

    public static boolean isBefore(Date first, Date second) {
        return dayOf(first) < dayOf(second);
    }

    public static boolean isBeforeOrEqual(Calendar first, Calendar second) {
        return dayOf(first) <= dayOf(second);
    }

    public static boolean isAfterDay(Calendar first, Calendar second) {
        return dayOf(first) > dayOf(second);
    }

    private static int dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        // A Date is read in the default time zone, so the day compared is the local one.
        calendar.setTime(date);
        return dayOf(calendar);
    }

    private static int dayOf(Calendar calendar) {
        // Month is 0-based (0 to 11) and the day is at most 31, so each fits its two digits and
        // the numbers order like the days. Year Y's last day is Y*10000+1131, below (Y+1)*10000+1.
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
