/*
 * Defines the task table and a helper for recurring items. The helper decides whether a task is
 * still active and works out shifted and scheduled dates. The schema holds the period, finish
 * rule, notification time and run counters. TaskScheduler takes values of those columns as
 * arguments, and type, periodType and finishType act as small integer codes in its branches.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public interface TaskColumns {

    final static Uri contentUri = new Uri.Builder().scheme("content").authority("com.brarano.finmonitor.provider").appendPath("task").build();

    final static String[] projection = SyncColumns.SyncTableHelper
            .appendColumns(new String[]{"type",
                    "initDate", "periodType", "periodValue",
                    "finishType", "finishCount", "finishDate",
                    "notifyType", "notifyTime", "reportInFuture",
                    "lastWorked", "workedCount", "workId"
            });

    final static Map<String, String> projectionMap = SyncColumns.SyncTableHelper
            .buildProjectionMap("task")
            .addColumn("type", "task", "type")
            .addColumn("initDate", "task", "initDate")
            .addColumn("periodType", "task", "periodType")
            .addColumn("periodValue", "task", "periodValue")
            .addColumn("finishType", "task", "finishType")
            .addColumn("finishCount", "task", "finishCount")
            .addColumn("finishDate", "task", "finishDate")
            .addColumn("notifyType", "task", "notifyType")
            .addColumn("notifyTime", "task", "notifyTime")
            .addColumn("reportInFuture", "task", "reportInFuture")
            .addColumn("lastWorked", "task", "lastWorked")
            .addColumn("workedCount", "task", "workedCount")
            .addColumn("workId", "task", "workId")
            .build()
            .getMap();

    /**
     * objectId is operation._id when task.type is 0 and purpose._id otherwise, so queries using
     * this map must join both the operation and purpose tables.
     */
    final static Map<String, String> objectIdProjectionMap = new ProjectionMap.ProjectionMapBuilder(projectionMap)
            .addExpression("objectId", "CASE  WHEN task.type=0 THEN operation._id ELSE purpose._id END")
            .build()
            .getMap();

    final static ColumnMap columnMap = SyncColumns.SyncTableHelper
            .buildColumnMap()
            .add("type", "type", ColumnMap.Type.INTEGER)
            .add("initDate", "initDate", ColumnMap.Type.STRING)
            .add("periodType", "periodType", ColumnMap.Type.INTEGER)
            .add("periodValue", "periodValue", ColumnMap.Type.INTEGER)
            .add("finishType", "finishType", ColumnMap.Type.INTEGER)
            .add("finishCount", "finishCount", ColumnMap.Type.INTEGER)
            .add("finishDate", "finishDate", ColumnMap.Type.STRING)
            .add("notifyType", "notifyType", ColumnMap.Type.INTEGER)
            .add("notifyTime", "notifyTime", ColumnMap.Type.STRING)
            .add("reportInFuture", "reportInFuture", ColumnMap.Type.BOOLEAN)
            .add("lastWorked", "lastWorked", ColumnMap.Type.STRING)
            .add("workedCount", "workedCount", ColumnMap.Type.INTEGER)
            .add("workId", "workId", ColumnMap.Type.STRING)
            .build();

    /**
     * reportInFuture defaults to 1 and workedCount to 0. type, the period, finish and notifyType
     * columns, initDate and workId have no default and must be supplied on insert.
     */
    final static String createSql = SyncColumns.SyncTableHelper
            .createTable("task", new String[]{"type INTEGER NOT NULL",
                    "initDate DATETIME NOT NULL",
                    "periodType INTEGER NOT NULL",
                    "periodValue INTEGER NOT NULL",
                    "finishType INTEGER NOT NULL",
                    "finishCount INTEGER NOT NULL",
                    "finishDate DATETIME NOT NULL",
                    "notifyType INTEGER NOT NULL",
                    "notifyTime TEXT",
                    "reportInFuture INTEGER NOT NULL DEFAULT 1",
                    "lastWorked DATETIME NOT NULL DEFAULT '0000-00-00 00:00:00'",
                    "workedCount INTEGER NOT NULL DEFAULT 0",
                    "workId STRING NOT NULL"
            });

    /**
     * Stateless static helpers that read only their arguments and calendars from AppContext or
     * Calendar.getInstance.
     */
    static class TaskScheduler {

        /**
         * Checks in this order. A finishCount of 0 means active, and type 0 then means inactive.
         * finishType 1 compares counts, 2 compares dates, and any other finishType counts as
         * active. E.g. type 1, finishType 1, workedCount 5 and finishCount 3 give true, and
         * workedCount 3 gives false. finishDate is read only for finishType 2, where it must not
         * be null.
         */
        public static boolean isActive(int type, int finishType, int workedCount, Date finishDate, int finishCount, Date activeStartDate) {
            if (finishCount == 0) return true;

            if (type == 0) return false;

            switch (finishType) {
                case 1:
                    return workedCount > finishCount;
                case 2:
                    return finishDate.after(activeStartDate);
            }
            return true;
        }

        /**
         * Shifts initDate by periodValue times periodCount units: periodType 1 means days, 2 weeks
         * and 3 months, and any other type returns initDate unchanged. E.g. periodValue 2,
         * periodType 2 and periodCount 3 add 6 weeks. Calendar.add clamps month ends, so adding a
         * month to the 31st lands on the last day of a shorter month.
         */
        public static Calendar addPeriod(Date initDate, int periodValue, int periodType, int periodCount) {
            Calendar calendar = AppContext.newCalendar();
            calendar.setTime(initDate);

            int period = periodValue * periodCount;
            switch (periodType) {
                case 1:
                    calendar.add(Calendar.DATE, period);
                    break;
                case 2:
                    calendar.add(Calendar.WEEK_OF_YEAR, period);
                    break;
                case 3:
                    calendar.add(Calendar.MONTH, period);
                    break;
            }

            return calendar;
        }

        /**
         * Chooses the date first, then sets the time from notifyTime's hour and minute and zeroes
         * seconds and milliseconds. When workedCount is 1 and initDate is on the same day as
         * startDate, the date is initDate. Otherwise it goes back workedCount minus 1 days from
         * prevScheduledDate; e.g. workedCount 3 moves two days earlier. startDate is only
         * compared, never returned.
         */
        public static Calendar getScheduledTime(Date initDate, Date startDate, Date prevScheduledDate, int workedCount, Date notifyTime) {
            Calendar scheduledDate = Calendar.getInstance();

            //scheduled date becomes initial day for the first working day
            if (workedCount == 1 && AppContext.isSameDay(initDate, startDate))
                scheduledDate.setTime(initDate);
            else {
                scheduledDate.setTime(prevScheduledDate);
                scheduledDate.add(Calendar.DATE, -1 * (workedCount - 1));
            }

            //time from notification time
            Calendar notifyCal = Calendar.getInstance();
            // Only notifyTime's hour and minute are used, read in the default time zone of
            // Calendar.getInstance; its date part is ignored.
            notifyCal.setTime(notifyTime);
            scheduledDate.set(Calendar.HOUR_OF_DAY, notifyCal.get(Calendar.HOUR_OF_DAY));
            scheduledDate.set(Calendar.MINUTE, notifyCal.get(Calendar.MINUTE));
            scheduledDate.set(Calendar.SECOND, 0);
            scheduledDate.set(Calendar.MILLISECOND, 0);

            return scheduledDate;
        }
    }
}
