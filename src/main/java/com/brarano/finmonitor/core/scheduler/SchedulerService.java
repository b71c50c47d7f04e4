/*
 * Processes recurring tasks as an IntentService, started by its own daily alarm or by startSetup.
 * For each task of the current account that has an objectId, it arms that day's reminder alarm.
 * Unless it was started in setup-only mode, it then checks whether the task is due. A due task
 * gets a copy of its linked operation (type 0) or purpose (type 1) stamped with today's date. The
 * task's workedCount and lastWorked are advanced in the same batch, and tasks without an objectId
 * are deleted. All provider changes go into one list that is applied once at the end. The nested
 * receivers show per-task reminder notifications and re-arm both daily alarms after a reboot.
 */
package com.brarano.finmonitor.core.scheduler;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.StartActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import unnamed.AppContext;
import unnamed.EntityUtils;
import unnamed.DailyReminderHelper;
import unnamed.OperationContract;
import unnamed.PurposeContract;
import unnamed.SyncAdapterService;
import unnamed.TaskColumns;

public class SchedulerService extends IntentService {

    /**
     * Passed to the IntentService constructor as the name of its worker thread.
     */
    static final String SERVICE_NAME = "SchedulerService";

    /**
     * The single value bound to the task.owner=? placeholder in the task query.
     */
    private static final String[] ACCOUNT_FILTER_ARGS = new String[]{
            "currentAccount"
    };

    public SchedulerService() {
        super(SchedulerService.SERVICE_NAME);
    }

    /**
     * startSetup and the Oreo daily alarm launch this as a foreground service. The service must
     * call startForeground soon after starting, or the system stops it with an error.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (EntityUtils.isAtLeastOreo()) {
            startForeground(1, SyncAdapterService.buildNotification(this,
                    getString(R.string.sync_data_message), android.R.drawable.stat_notify_sync).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // On KitKat and later the daily alarm is a one-shot exact alarm, so every run re-arms it
        // for the next day. Before KitKat, setRepeating already repeats it.
        if (EntityUtils.isAtLeastKitKat()) {
            scheduleDailyAlarm(this, true);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The day comparisons below all measure against today's start rather than the current
        // moment.
        Calendar now = AppContext.getTodayStart();
        Date nowDate = now.getTime();
        ContentResolver contentResolver = getContentResolver();
        Cursor taskCursor = contentResolver.query(TaskColumns.contentUri, null,
                "task.owner=?", ACCOUNT_FILTER_ARGS, null);
        if (taskCursor != null) {
            if (taskCursor.moveToFirst()) {
                // Collects every insert, update and delete so they can be applied together in one
                // applyBatch call after the loop.
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                do {
                    long id = taskCursor.getLong(taskCursor.getColumnIndex(BaseColumns._ID));
                    // A task with a null objectId has nothing to copy, so the else branch deletes
                    // it instead.
                    if (!taskCursor.isNull(taskCursor.getColumnIndex("objectId"))) {
                        int type = taskCursor.getInt(taskCursor.getColumnIndex(
                                "type"));
                        long objectId = taskCursor.getLong(taskCursor.getColumnIndex(
                                "objectId"));

                        Date initDate = EntityUtils.parseTimestamp(taskCursor.getString(
                                taskCursor.getColumnIndex("initDate")));
                        Date lastWorked = EntityUtils.parseTimestamp(taskCursor.getString(
                                taskCursor.getColumnIndex("lastWorked")));
                        int workedCount = taskCursor.getInt(taskCursor.getColumnIndex(
                                "workedCount"));
                        int periodType = taskCursor.getInt(taskCursor.getColumnIndex(
                                "periodType"));
                        int periodValue = taskCursor.getInt(taskCursor.getColumnIndex(
                                "periodValue"));
                        int finishType = taskCursor.getInt(taskCursor.getColumnIndex(
                                "finishType"));
                        int finishCount = taskCursor.getInt(taskCursor.getColumnIndex(
                                "finishCount"));
                        Date finishDate = EntityUtils.parseTimestamp(taskCursor.getString(
                                taskCursor.getColumnIndex("finishDate")));
                        // The date of the occurrence after workedCount periods from initDate,
                        // computed by TaskScheduler.addPeriod from periodType and periodValue.
                        Date lastPlanned = TaskColumns.TaskScheduler.addPeriod(initDate, workedCount,
                                periodType, periodValue).getTime();

                        int notifyType = taskCursor.getInt(taskCursor.getColumnIndex("notifyType"));
                        String notifyTimeStr = taskCursor.getString(taskCursor.getColumnIndex("notifyTime"));
                        // A null or empty notifyTime is passed on as null instead of being parsed.
                        Date notifyTime = !TextUtils.isEmpty(notifyTimeStr) ? EntityUtils.parseTime(notifyTimeStr) : null;
                        // This runs for every task with an objectId, even in setup-only mode and
                        // whether or not the task is due now.
                        scheduleReminderIfDue(this, alarmManager, id, type, notifyType, notifyTime, nowDate, lastWorked, lastPlanned);

                        boolean justSetupNotifications =
                                intent.getBooleanExtra("SETUP_NOTIFICATIONS", false);

                        // A task is due only when all of these hold: not setup-only, still active,
                        // today strictly after lastWorked, and today on or after both initDate and
                        // lastPlanned (same day counts). After a run, lastWorked is set to today's
                        // start. A second run on the same day then finds nowDate equal to it, not
                        // after it, so the copy is not made twice, provided the timestamp
                        // round-trips through format and parse.
                        if (!justSetupNotifications
                                && TaskColumns.TaskScheduler.isActive(periodType, finishType, finishCount,
                                finishDate, workedCount, lastWorked)
                                && nowDate.after(lastWorked)
                                && (AppContext.isSameDay(nowDate, initDate) || nowDate.after(initDate))
                                && (AppContext.isSameDay(nowDate, lastPlanned) || nowDate.after(lastPlanned))
                                ) {
                            String workId = taskCursor.getString(taskCursor.getColumnIndex("workId"));
                            // A name-based UUID built from workId plus the next count. For workId
                            // "abc" with workedCount 4 it hashes the bytes of "abc5", so one
                            // occurrence of a task always yields the same id. getBytes uses the
                            // platform default charset.
                            String remoteId = UUID.nameUUIDFromBytes(((workId + (workedCount + 1)).getBytes())).toString();
                            String nowStr = EntityUtils.formatTimestamp(nowDate);
                            // Advances the task by one occurrence and records today as its last
                            // run. This update is queued whatever the task's type.
                            operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(TaskColumns.contentUri,
                                    id)).withValue("workedCount", workedCount + 1)
                                    .withValue("lastWorked", nowStr).build());

                            // Only types 0 and 1 copy anything. For any other type, only the task
                            // update above is queued.
                            switch (type) {
                                case 0: {
                                    Uri baseUri = ContentUris.withAppendedId(OperationContract.baseUri, objectId);
                                    Cursor cursor = contentResolver.query(baseUri, null, null, null, null);
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
                                            do {
                                                ContentValues operationValues = new ContentValues();
                                                operationValues.put("remoteId", remoteId);
                                                int operationType = cursor.getInt(cursor.getColumnIndex("type"));
                                                operationValues.put("type", operationType);
                                                // The copy is dated today, not with the source
                                                // operation's date.
                                                operationValues.put("date", nowStr);
                                                operationValues.put("fromAccountId", cursor.getString(cursor
                                                        .getColumnIndex("fromAccountId")));
                                                operationValues.put("toAccountId", cursor.getString(cursor
                                                        .getColumnIndex("toAccountId")));
                                                operationValues.put("categoryId", cursor.getString(cursor
                                                        .getColumnIndex("categoryId")));
                                                operationValues.put("curdirCount", cursor.getDouble(cursor
                                                        .getColumnIndex("curdirCount")));
                                                operationValues.put("currencyRate", cursor.getDouble(cursor
                                                        .getColumnIndex("currencyRate")));
                                                operationValues.put("sum", cursor.getDouble(cursor
                                                        .getColumnIndex("sum")));
                                                operationValues.put("comment", cursor.getString(cursor
                                                        .getColumnIndex("comment")));
                                                int confirmed = cursor.getInt(cursor.getColumnIndex("confirmed"));
                                                operationValues.put("confirmed", confirmed);
                                                operationValues.put("receipt", cursor.getString(cursor
                                                        .getColumnIndex("receipt")));
                                                // A confirmed operation that is not type 2 also
                                                // queues an update on the purposes URI flagged
                                                // addToClearSum. It carries a copy of the operation
                                                // values plus currencyId and groupId. Copying here
                                                // keeps those two extra keys out of the inserted
                                                // operation.
                                                if (operationType != 2 && confirmed == 1) {
                                                    ContentValues values = new ContentValues(operationValues);
                                                    values.put("currencyId", cursor.getString(cursor
                                                            .getColumnIndex("currencyId")));
                                                    values.put("groupId", cursor.getString(cursor
                                                            .getColumnIndex("groupId")));
                                                    operations.add(ContentProviderOperation.newUpdate(PurposeContract.baseUri.buildUpon()
                                                            .appendQueryParameter("addToClearSum", "true").build())
                                                            .withValues(values).build());
                                                }
                                                // Queued after the purpose update, so within the
                                                // batch the purpose change comes before the new
                                                // operation.
                                                operations.add(ContentProviderOperation.newInsert(OperationContract.baseUri)
                                                        .withValues(operationValues)
                                                        .build());
                                            } while (cursor.moveToNext());
                                        }
                                        cursor.close();
                                    }
                                    break;
                                }
                                case 1: {
                                    Uri baseUri = ContentUris.withAppendedId(PurposeContract.baseUri, objectId);
                                    Cursor cursor = contentResolver.query(baseUri, null, null, null, null);
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
                                            do {
                                                ContentValues purposeValues = new ContentValues();
                                                String period = cursor.getString(cursor.getColumnIndex("period"));
                                                purposeValues.put("remoteId", remoteId);
                                                purposeValues.put("name", cursor
                                                        .getString(cursor.getColumnIndex("name")));
                                                purposeValues.put("currencyId", cursor
                                                        .getString(cursor.getColumnIndex("currencyId")));
                                                purposeValues.put("purposeSum", cursor
                                                        .getDouble(cursor.getColumnIndex("purposeSum")));
                                                purposeValues.put("period", period);
                                                purposeValues.put("types", cursor
                                                        .getString(cursor.getColumnIndex("types")));
                                                purposeValues.put("accounts",
                                                        cursor.getString(cursor.getColumnIndex("accounts")));
                                                purposeValues.put("groups", cursor
                                                        .getString(cursor.getColumnIndex("groups")));
                                                purposeValues.put("categories", cursor
                                                        .getString(cursor.getColumnIndex("categories")));
                                                purposeValues.put("notify", cursor
                                                        .getInt(cursor.getColumnIndex("notify")));
                                                purposeValues.put("color", cursor
                                                        .getInt(cursor.getColumnIndex("color")));

                                                if ("7".equals(period)) {
                                                    // Fixed period: keep the stored dates' offset in days from the task start
                                                    Date baseStartDate = EntityUtils.parseTimestamp(cursor.getString(cursor.getColumnIndex("startDate")));
                                                    Date finishBaseDate = EntityUtils.parseTimestamp(cursor.getString(cursor.getColumnIndex("finishDate")));
                                                    // Whole days from the task's initDate to the stored
                                                    // dates. Integer division drops partial days, so 36
                                                    // hours gives 1. A start 3 days after initDate
                                                    // becomes today's start plus 3 days.
                                                    int addCount1 = (int) ((baseStartDate.getTime() - initDate.getTime()) / 86400000);
                                                    int addCount2 = (int) ((finishBaseDate.getTime() - initDate.getTime()) / 86400000);
                                                    Calendar startDate1 = AppContext.getTodayStart();
                                                    // The finish is counted from today's end, so the
                                                    // copied range closes at the end of its last day.
                                                    Calendar finishDate1 = AppContext.getTodayEnd();
                                                    startDate1.add(Calendar.DATE, addCount1);
                                                    finishDate1.add(Calendar.DATE, addCount2);
                                                    purposeValues.put("startDate", EntityUtils.formatCalendarTimestamp(startDate1));
                                                    purposeValues.put("finishDate", EntityUtils.formatCalendarTimestamp(finishDate1));
                                                } else {
                                                    // Any other period code gets a fresh range around
                                                    // today from getPeriodRange: element 0 is the start,
                                                    // element 1 the finish.
                                                    Calendar[] dates = EntityUtils.getPeriodRange(now, period);
                                                    purposeValues.put("startDate", EntityUtils.formatCalendarTimestamp(dates[0]));
                                                    purposeValues.put("finishDate", EntityUtils.formatCalendarTimestamp(dates[1]));
                                                }
                                                operations.add(ContentProviderOperation.newInsert(PurposeContract.baseUri)
                                                        .withValues(purposeValues)
                                                        .build());
                                            } while (cursor.moveToNext());
                                        }
                                        cursor.close();
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        // Deletes the task row. The sync_update=true query parameter is passed to
                        // the provider with the delete.
                        operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(TaskColumns.contentUri, id)
                                .buildUpon()
                                .appendQueryParameter("sync_update", "true")
                                .build())
                                .build());
                    }
                } while (taskCursor.moveToNext());
                // The batch is applied only when something was queued. A failure is only printed,
                // so the due tasks are not advanced and get another chance on the next run.
                if (!operations.isEmpty()) {
                    try {
                        contentResolver.applyBatch("com.brarano.finmonitor.provider", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Closed whether or not any rows were read.
            taskCursor.close();
        }
    }

    private static void scheduleReminderIfDue(Context context, AlarmManager alarmManager, long id, int type, int notifyType,
                                              Date notifyTime, Date now, Date lastWorked, Date lastPlanned) {
        // Reminders exist only for operation tasks (type 0) whose notifyType is nonzero. The alarm
        // is armed only if the computed time falls on today and is still ahead of now, so missed
        // times today are skipped.
        if (type == 0 && notifyType != 0) {
            Calendar dueDate = TaskColumns.TaskScheduler.getScheduledTime(now, lastWorked, lastPlanned, notifyType, notifyTime);
            if (AppContext.isSameDay(dueDate, Calendar.getInstance()) && Calendar.getInstance().before(dueDate)) {
                scheduleAlarm(context, alarmManager, id, notifyType, dueDate);
            }
        }
    }

    /**
     * With setupNotifications true, the run only arms reminder alarms and creates no operations or
     * purposes.
     */
    public static void startSetup(Context context, boolean setupNotifications) {
        Intent intent = new Intent(context, SchedulerService.class);
        intent.putExtra("SETUP_NOTIFICATIONS", setupNotifications);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void scheduleDailyAlarm(Context context, boolean reschedule) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, SchedulerService.class);

        // Oreo and later need a foreground-service PendingIntent for a service started from the
        // background. Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the
        // previously armed daily alarm.
        PendingIntent pendingIntent = !EntityUtils.isAtLeastOreo() ?
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = AppContext.getTodayStart();
        // With reschedule set and today's start already past, the alarm moves to tomorrow's start.
        // Without it, as on boot, the past time is handed over as is, and AlarmManager delivers a
        // past trigger right away.
        if (reschedule && calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }

        if (alarmManager != null) {
            if (EntityUtils.isAtLeastMarshmallow()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        pendingIntent);
            } else if (EntityUtils.isAtLeastKitKat()) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        pendingIntent);
            } else {
                // Before KitKat a single repeating alarm covers every following day, which is why
                // onHandleIntent only re-arms on KitKat and later.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,
                        pendingIntent);
            }
        }
    }

    /**
     * The task id is both the request code and the _id extra. Re-arming one task replaces its
     * pending alarm, and different tasks keep separate alarms. daysNum carries the task's
     * notifyType.
     */
    private static void scheduleAlarm(Context context, AlarmManager alarmManager, long alarmId,
                                      int daysNum, Calendar calendar) {
        Intent intent = new Intent(context, SchedulerNotificationReceiver.class);
        intent.putExtra("_id", alarmId);
        intent.putExtra("notifyType", daysNum);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                (int) alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (EntityUtils.isAtLeastMarshmallow()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else if (EntityUtils.isAtLeastKitKat()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            // Before KitKat, set is used; AlarmManager exact delivery starts at KitKat.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    pendingIntent);
        }
    }

    /**
     * Shows a reminder for one task. A notifyType of 1 gives the "added" message. Any other value
     * n gives the "remaining" message with n - 1, so 3 shows 2. The task id is the notification
     * id, so each task keeps at most one reminder visible.
     */
    public static class SchedulerNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("_id", -1);
            int daysNum = intent.getIntExtra("notifyType", 0);
            String message;

            if (daysNum == 1) {
                message = context.getString(R.string.operation_added_successfuly);
            } else {
                message = context.getString(R.string.operation_remainig, (daysNum - 1));
            }

            Intent activityIntent = new Intent(context, StartActivity.class);
            // Tapping opens StartActivity with the operations menu item selected. That resource id
            // doubles as the PendingIntent request code.
            activityIntent.putExtra("START_MENU_ITEM_ID", R.string.operations);
            PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.operations, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "default");
            builder.setSmallIcon(android.R.drawable.stat_notify_chat);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            builder.setTicker(message);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify((int) id, builder.build());
        }
    }

    /**
     * Alarms are lost on reboot, so both the standard and the quick-boot completed broadcasts
     * re-arm the daily task alarm and the daily reminder.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
                scheduleDailyAlarm(context, false);
                DailyReminderHelper.scheduleReminder(context);
            }
        }
    }
}
