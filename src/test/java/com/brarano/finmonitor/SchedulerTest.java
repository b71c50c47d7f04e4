package com.brarano.finmonitor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Toolbar;

import com.brarano.finmonitor.core.scheduler.SchedulerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import unnamed.AccountColumns;
import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.CurrencyColumns;
import unnamed.EntityUtils;
import unnamed.OperationContract;
import unnamed.PurposeContract;
import unnamed.TaskColumns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recurring operations and purposes made by the daily scheduler alarm, and the task reminders. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private Application app;
    private ContentResolver resolver;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // Every recurring expense below draws from the "cash" account in USD. Its starting balance
        // of 100 is what the rent test checks against: 100 - 40 = 60.
        resolver.insert(CurrencyColumns.CONTENT_URI, ProviderTest.values("remoteId", "USD", "code", "USD",
                "name", "Dollar", "symbol", "$", "color", 1));
        resolver.insert(AccountColumns.CONTENT_URI, ProviderTest.values("remoteId", "cash", "name", "Cash",
                "balance", 100d, "currencyId", "USD", "color", 2));
    }

    /** Today's start moved by whole calendar units, as the app writes dates. */
    private static Calendar today(int field, int amount) {
        Calendar calendar = AppContext.getTodayStart();
        calendar.add(field, amount);
        return calendar;
    }

    private static String date(Calendar calendar) {
        return EntityUtils.formatCalendarTimestamp(calendar);
    }

    /** A recurring expense of the sum from "cash": its task, then the operation, as the operation editor saves them. */
    private void insertRecurringExpense(String taskId, double sum, Calendar initDate, int periodType, int periodValue,
                                        int workedCount, Object... more) {
        // Period codes as the tests below label them: periodType 0 is once, 1 is days, 2 is weeks
        // and 3 is months. Only finishType 1 limits a task by finishCount, as the "after N times"
        // cases show.
        ContentValues task = ProviderTest.values("remoteId", taskId, "type", 0, "initDate", date(initDate),
                "periodType", periodType, "periodValue", periodValue, "finishType", 0, "finishCount", -1,
                "finishDate", date(initDate), "notifyType", 0, "workedCount", workedCount, "workId", taskId);
        // Only a task that has already worked gets a lastWorked date. Setting it to yesterday
        // leaves today's occurrence still to be made.
        if (workedCount > 0) {
            task.put("lastWorked", date(today(Calendar.DATE, -1)));
        }
        // The extra pairs go in last, so they override the defaults above, such as notifyType,
        // finishType or finishCount.
        task.putAll(ProviderTest.values(more));
        resolver.insert(TaskColumns.contentUri, task);
        resolver.insert(OperationContract.baseUri, ProviderTest.values("type", 0, "date", date(initDate),
                "fromAccountId", "cash", "sum", sum, "curdirCount", 1d, "confirmed", true, "taskId", taskId));
    }

    /** Runs the scheduler service with the intent it was started with. */
    private static void runScheduler(Intent intent) {
        // Fails here if the intent targets another component, because buildIntentService would run
        // SchedulerService regardless of the intent.
        assertEquals(SchedulerService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its writes can be queried
        // right after.
        Robolectric.buildIntentService(SchedulerService.class, intent).create().handleIntent();
    }

    /** The sums of the operations the scheduler made (not the recurring templates), and checks they are dated today. */
    private List<Double> madeOperationSums() {
        List<Double> sums = new ArrayList<>();
        // Templates carry a taskId and the scheduler's copies don't. Sorting by sum lets the
        // result be compared with a fixed expected list.
        try (Cursor cursor = resolver.query(OperationContract.baseUri, null, "operation.taskId IS NULL", null,
                "operation.sum")) {
            while (cursor.moveToNext()) {
                assertEquals(date(AppContext.getTodayStart()), cursor.getString(cursor.getColumnIndexOrThrow("date")));
                sums.add(cursor.getDouble(cursor.getColumnIndexOrThrow("sum")));
            }
        }
        return sums;
    }

    /**
     * Matches on the component of each alarm's pending intent. Returns null when no alarm targets
     * the class, which callers assert against.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> target) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (target.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private static Calendar timeOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.triggerAtTime);
        return calendar;
    }

    @Test
    public void dailyAlarmMakesDueOperationsAndPurposePeriodsOnceAndSetsTheNextAlarm() {
        // Weekly from 7 days ago and worked once, so the second occurrence falls today and exactly
        // one operation of 40 is expected.
        insertRecurringExpense("rent", 40, today(Calendar.DATE, -7), 2, 1, 1);
        // a monthly spending limit whose next period starts today
        resolver.insert(TaskColumns.contentUri, ProviderTest.values("remoteId", "food", "type", 1,
                "initDate", date(today(Calendar.MONTH, -12)), "periodType", 3, "periodValue", 1, "finishType", 0,
                "finishCount", -1, "finishDate", date(today(Calendar.MONTH, -12)), "notifyType", 0,
                "workedCount", 12, "lastWorked", date(today(Calendar.MONTH, -1)), "workId", "food"));
        resolver.insert(PurposeContract.baseUri, ProviderTest.values("name", "Food", "currencyId", "USD",
                "purposeSum", -300d, "clearSum", 0d, "period", "3", "types", "0", "startDate", date(today(Calendar.MONTH, -1)),
                "finishDate", date(today(Calendar.DATE, -1)), "notify", false, "color", 1, "taskId", "food"));
        // Saving tasks starts the scheduler. Clearing those starts leaves the alarm's own start as
        // the next started service further down.
        shadowOf(app).clearStartedServices();

        // the daily alarm fires: it starts the scheduler service
        runScheduler(new Intent(app, SchedulerService.class));

        assertEquals(Arrays.asList(40d), madeOperationSums());
        try (Cursor cursor = resolver.query(AccountColumns.CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(60, cursor.getDouble(cursor.getColumnIndexOrThrow("actualBalance")), 1e-9);
        }
        // The purpose made for the new period has no taskId, like the made operations, and starts
        // on the first of the current month.
        try (Cursor cursor = resolver.query(PurposeContract.baseUri, null, "purpose.taskId IS NULL", null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Food", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            Calendar monthStart = AppContext.getTodayStart();
            monthStart.set(Calendar.DAY_OF_MONTH, 1);
            assertEquals(date(monthStart), cursor.getString(cursor.getColumnIndexOrThrow("startDate")));
        }

        // the next alarm is set for the coming midnight; when it fires again today nothing is made twice
        ShadowAlarmManager.ScheduledAlarm next = alarmFor(SchedulerService.class);
        assertNotNull(next);
        // Tomorrow's start, i.e. the coming midnight. Firing it again the same day must not add a
        // second operation of 40.
        assertEquals(today(Calendar.DATE, 1).getTimeInMillis(), next.triggerAtTime);
        alarms.fireAlarm(next);
        runScheduler(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList(40d), madeOperationSums());
    }

    @Test
    public void eachPeriodKindIsDueOnItsNextDateAndStopsAfterItsCount() {
        // The next date is initDate plus workedCount periods. Every 3 days from -6, worked twice:
        // -6, -3, then 0, so it is due. From -4: -4, -1, then +2, so it is not due. Every 3 months
        // from -12, worked 4 times: -12, -9, -6, -3, then 0. A once-task is due only while
        // workedCount is 0. With finishType 1 a task stops when workedCount reaches finishCount: 2
        // of 2 is done, 2 of 3 is still due.
        insertRecurringExpense("every 3 days, due", 1, today(Calendar.DATE, -6), 1, 3, 2);
        insertRecurringExpense("every 3 days, not due", 2, today(Calendar.DATE, -4), 1, 3, 2);
        insertRecurringExpense("every 2 weeks, due", 3, today(Calendar.DATE, -28), 2, 2, 2);
        insertRecurringExpense("every 2 weeks, not due", 4, today(Calendar.DATE, -13), 2, 2, 1);
        insertRecurringExpense("every 3 months, due", 5, today(Calendar.MONTH, -12), 3, 3, 4);
        insertRecurringExpense("every 3 months, not due", 6, today(Calendar.MONTH, -11), 3, 3, 4);
        insertRecurringExpense("once, done", 7, today(Calendar.DATE, -1), 0, -1, 1);
        insertRecurringExpense("once, today", 8, today(Calendar.DATE, 0), 0, -1, 0);
        insertRecurringExpense("after 2 times, done", 9, today(Calendar.DATE, -2), 1, 1, 2, "finishType", 1, "finishCount", 2);
        insertRecurringExpense("after 3 times, due", 10, today(Calendar.DATE, -2), 1, 1, 2, "finishType", 1, "finishCount", 3);

        runScheduler(new Intent(app, SchedulerService.class));

        assertEquals(Arrays.asList(1d, 3d, 5d, 8d, 10d), madeOperationSums());
    }

    @Test
    public void reminderBeforeAScheduledOperationOpensTheOperations() {
        // a weekly expense from the day after tomorrow, reminded 2 days before at 23:59
        insertRecurringExpense("gym", 15, today(Calendar.DATE, 2), 2, 1, 0, "notifyType", 3, "notifyTime", "23:59");
        // saving the task started the scheduler
        runScheduler(shadowOf(app).getNextStartedService());

        ShadowAlarmManager.ScheduledAlarm reminder = alarmFor(SchedulerService.SchedulerNotificationReceiver.class);
        assertNotNull(reminder);
        // Two days before the first occurrence on day +2 is today. The same 2 fills the
        // remaining-days number in the text.
        assertTrue(AppContext.isSameDay(Calendar.getInstance(), timeOf(reminder)));
        assertEquals(23, timeOf(reminder).get(Calendar.HOUR_OF_DAY));
        assertEquals(59, timeOf(reminder).get(Calendar.MINUTE));
        alarms.fireAlarm(reminder);
        // Lets the receiver's posted work run so the notification exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app.getString(R.string.operation_remainig, 2),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        AppPreferences.setMainActivityOpened(true);
        Activity activity = AppLauncher.follow(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(app.getString(R.string.operations),
                ((Toolbar) activity.findViewById(R.id.toolBar)).getTitle().toString());
    }

    @Test
    public void afterABootTheSchedulerIsSetAgain() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm scheduler = alarmFor(SchedulerService.class);
        assertNotNull(scheduler);
        // Today's start already lies in the past, so the scheduler runs at once instead of waiting
        // for the next midnight.
        assertEquals(AppContext.getTodayStart().getTimeInMillis(), scheduler.triggerAtTime);
    }
}
