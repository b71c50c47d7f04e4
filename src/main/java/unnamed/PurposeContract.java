/*
 * Declares the content URIs, columns, projection maps, column map and schema of the purpose table,
 * together with PurposeHelper. queryClearSum turns a purpose's filter fields (currency, period
 * dates and comma lists of accounts, types, groups and categories) into a WHERE clause over
 * operation joined to accounts and category, and returns one aggregated number. notifyIfCompleted
 * and notifyIfCompletedFromCursor compare such a sum with purposeSum. The first checks a
 * ContentValues snapshot and the second checks the change from an old sum to a new one. Both post
 * through showCompletedNotification. The projection maps are layered through the
 * ProjectionMapBuilder copy constructor, so later maps inherit and may redefine earlier keys.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.StartActivity;
import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

import unnamed.ProjectionMap.ProjectionMapBuilder;

public interface PurposeContract {
    public static final Uri baseUri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.brarano.finmonitor.provider")
            .appendPath("purpose")
            .build();

    /**
     * Shares baseUri's path, so the "scheduled" query parameter is the only thing that
     * distinguishes it.
     */
    public static final Uri scheduledUri = baseUri.buildUpon().appendQueryParameter("scheduled", "true").build();

    /**
     * The sync helper appends its shared columns to this list. currencyOwner is not a stored
     * column; purposeProjectionMap takes it from the joined currency table.
     */
    public static final String[] purposeColumns = SyncColumns.SyncTableHelper.appendColumns(new String[]{
            "name",
            "currencyId",
            "currencyOwner",
            "purposeSum",
            "clearSum",
            "startDate",
            "finishDate",
            "period",
            "types",
            "accounts",
            "groups",
            "categories",
            "notify",
            "taskId",
            "color"
            });

    /**
     * Everything is a direct copy from purpose except currencyOwner, which reads the owner of a
     * table aliased currency. Queries using this map or any map built on it must join currency
     * under that name.
     */
    public static final Map<String, String> purposeProjectionMap = SyncColumns.SyncTableHelper.buildProjectionMap("purpose")
            .addColumn("name", "purpose", "name")
            .addColumn("currencyId", "purpose", "currencyId")
            .addColumn("currencyOwner", "currency", "owner")
            .addColumn("purposeSum", "purpose", "purposeSum")
            .addColumn("clearSum", "purpose", "clearSum")
            .addColumn("startDate", "purpose", "startDate")
            .addColumn("finishDate", "purpose", "finishDate")
            .addColumn("period", "purpose", "period")
            .addColumn("types", "purpose", "types")
            .addColumn("accounts", "purpose", "accounts")
            .addColumn("groups", "purpose", "groups")
            .addColumn("categories", "purpose", "categories")
            .addColumn("notify", "purpose", "notify")
            .addColumn("taskId", "purpose", "taskId")
            .addColumn("color", "purpose", "color")
            .build()
            .getMap();

    /**
     * Adds shareTweak's alias and color and the currency symbol. shareTweak.color is exposed as
     * ownerColor, so it does not overwrite the purpose's own color key.
     */
    public static final Map<String, String> currencyProjectionMap = new ProjectionMapBuilder(purposeProjectionMap)
            .addColumn("alias", "shareTweak", "alias")
            .addColumn("ownerColor", "shareTweak", "color")
            .addColumn("symbol", "currency", "symbol")
            .build()
            .getMap();

    /**
     * Uses the same isActive and nextWorkDate formulas as the operation task map. For example,
     * periodType 1 with workedCount 4 and periodValue 3 builds '+12 days' on initDate, and
     * finishType 2 stays active while finishDate is later than lastWorked.
     */
    public static final Map<String, String> purposeTaskProjectionMap = new ProjectionMapBuilder(currencyProjectionMap)
            .addColumn("taskDbId", "task", "_id")
            .addExpression("isActive", "CASE WHEN task.workedCount=0 THEN 1 ELSE CASE WHEN task.periodType=0 THEN 0 ELSE CASE WHEN task.finishType=1 THEN (task.finishCount>task.workedCount) ELSE CASE WHEN task.finishType=2 THEN (task.finishDate>task.lastWorked) ELSE 1 END END END END")
            .addExpression("nextWorkDate", "CASE WHEN task.periodType=1 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' days') ELSE CASE WHEN task.periodType=2 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*7*task.periodValue)||' days') ELSE CASE WHEN task.periodType=3 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' months') ELSE initDate END END END")
            .build()
            .getMap();

    /**
     * The three *Names entries map to their bare names. The table expression given to the query
     * must therefore itself produce columns called accountsNames, groupsNames and categoriesNames.
     * The task's finishDate is exposed as taskFinishDate.
     */
    public static final Map<String, String> purposeStatusProjectionMap = new ProjectionMapBuilder(currencyProjectionMap)
            .addExpression("accountsNames", "accountsNames")
            .addExpression("groupsNames", "groupsNames")
            .addExpression("categoriesNames", "categoriesNames")
            .addColumn("taskDbId", "task", "_id")
            .addColumn("initDate", "task", "initDate")
            .addColumn("periodValue", "task", "periodValue")
            .addColumn("periodType", "task", "periodType")
            .addColumn("finishCount", "task", "finishCount")
            .addColumn("taskFinishDate", "task", "finishDate")
            .addColumn("finishType", "task", "finishType")
            .addColumn("notifyTime", "task", "notifyTime")
            .addColumn("notifyType", "task", "notifyType")
            .addColumn("reportInFuture", "task", "reportInFuture")
            .build()
            .getMap();

    /**
     * Redefines initDate as the next due date and finishCount as the runs left. For example,
     * periodType 3 with workedCount 2 and periodValue 1 shifts initDate by '+2 months', and
     * finishType 1 with counts 12 and 2 shows 10.
     */
    public static final Map<String, String> purposeScheduledProjectionMap = new ProjectionMapBuilder(purposeStatusProjectionMap)
            .addExpression("initDate", "CASE WHEN task.periodType=1 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' days') ELSE CASE WHEN task.periodType=2 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*7*task.periodValue)||' days') ELSE CASE WHEN task.periodType=3 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' months') ELSE initDate END END END")
            .addExpression("finishCount", "CASE WHEN task.finishType=1 THEN (task.finishCount-task.workedCount) ELSE task.finishCount END")
            .build()
            .getMap();

    /**
     * Kept as a ProjectionMap, and queryClearSum takes its map itself. Type 1 amounts add and
     * every other type subtracts. Because queryClearSum excludes type 2, only type 0 is subtracted
     * in practice. With curdirCount 1, an income of 100 and an expense of 30 give 70.
     */
    public static final ProjectionMap clearSumProjectionMap = new ProjectionMapBuilder()
            .addExpression("clearSum", "SUM(CASE WHEN operation.type = 1 THEN operation.sum * operation.curdirCount ELSE -1 * operation.sum * operation.curdirCount END)")
            .build();

    final static class PurposeHelper {

        /**
         * Reads the purpose's fields from vars under the same keys as purposeColumns. Each
         * optional filter is ANDed on only when its value is non-empty. Every value passes through
         * sqlEscapeString, so it enters the SQL as a quoted literal.
         */
        public static double queryClearSum(SQLiteDatabase db, ContentValues vars) {
            StringBuilder whereClause = new StringBuilder();

            String currencyId = vars.getAsString("currencyId");

            // A missing or empty currency is rejected before any SQL is built, because the sum is
            // only meaningful in a single currency.
            if (TextUtils.isEmpty(currencyId)) throw new IllegalArgumentException("Currency can not be empty");

            // Matches either side of an operation, so money moving into or out of an account in
            // this currency is counted.
            whereClause.append("(")
                    .append("fa").append(".").append("currencyId").append(" = ").append(DatabaseUtils.sqlEscapeString(currencyId))
                    .append(" OR ")
                    .append("ta").append(".").append("currencyId").append(" = ").append(DatabaseUtils.sqlEscapeString(currencyId))
                    .append(")");

            // getAsString turns a stored integer period into its decimal text, e.g. 0 becomes "0",
            // which is why the check below compares strings.
            String period = vars.getAsString("period");

            // any period other than "0" limits the sum to the purpose's date range
            if (!TextUtils.isEmpty(period) && ("7".equals(period) || !"0".equals(period))) {
                // Both bounds are inclusive. The values are the purpose's own startDate and
                // finishDate.
                whereClause.append(whereClause.length() > 0 ? " AND " : "")
                        .append("date").append(">=").append(DatabaseUtils.sqlEscapeString(vars.getAsString("startDate")))
                        .append(" AND ")
                        .append("date").append("<=").append(DatabaseUtils.sqlEscapeString(vars.getAsString("finishDate")));
            }

            String accounts = vars.getAsString("accounts");

            if (!TextUtils.isEmpty(accounts)) {
                // An operation qualifies if either its source or its destination account is in the
                // list.
                whereClause.append(whereClause.length() > 0 ? " AND " : "")
                        .append("(")
                        .append("operation").append(".").append("fromAccountId").append(" IN (").append(escapeList(accounts)).append(")")
                        .append(" OR ")
                        .append("operation").append(".").append("toAccountId").append(" IN (").append(escapeList(accounts)).append(")")
                        .append(")");
            }

            String types = vars.getAsString("types");

            if (!TextUtils.isEmpty(types)) {
                // The list is of operation type codes, e.g. "0,1".
                whereClause.append(whereClause.length() > 0 ? " AND " : "")
                        .append("operation").append(".").append("type").append(" IN (").append(escapeList(types)).append(")");
            }

            String groups = vars.getAsString("groups");

            if (!TextUtils.isEmpty(groups)) {
                // groupId comes through the LEFT JOIN on category. An operation without a category
                // has a NULL groupId and fails this IN test.
                whereClause.append(whereClause.length() > 0 ? " AND " : "")
                        .append("category").append(".").append("groupId").append(" IN (").append(escapeList(groups)).append(")");
            }

            String categories = vars.getAsString("categories");

            if (!TextUtils.isEmpty(categories)) {
                whereClause.append(whereClause.length() > 0 ? " AND " : "")
                        .append("operation").append(".").append("categoryId").append(" IN (").append(escapeList(categories)).append(")");
            }


            // Strict mode makes the builder refuse projection names missing from the map. LEFT
            // JOINs keep operations with a missing account or category in the row set before the
            // WHERE clause filters them.
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setStrict(true);
            qb.setTables("operation"
                    + " LEFT JOIN account AS fa ON operation.fromAccountId = fa.remoteId"
                    + " LEFT JOIN account AS ta ON operation.toAccountId = ta.remoteId"
                    + " LEFT JOIN category ON operation.categoryId = category.remoteId");

            // The query passes a null projection, so the columns come from this map, leaving the
            // single clearSum aggregate.
            qb.setProjectionMap(clearSumProjectionMap.getMap());

            // The base conditions skip deleted rows, type 2 rows, scheduled rows (a non-null
            // taskId) and unconfirmed rows. concatenateWhere ANDs the built clause onto them and
            // uses the base alone when the second argument is null.
            String selection = DatabaseUtils.concatenateWhere("operation.deleted IS NULL " +
                        "AND operation.type <> 2 " +
                        "AND operation.taskId IS NULL " +
                        "AND operation.confirmed=1",whereClause.length() > 0 ? whereClause.toString() : null);

            Cursor cursor = qb.query(db, null, selection, null, null, null, null);

            // An aggregate without GROUP BY always yields exactly one row, so moveToFirst has a
            // row to land on. If no operation matches, SUM returns NULL for that row.
            cursor.moveToFirst();
            double clearSum = cursor.getDouble(0);
            cursor.close();

            return clearSum;
        }

        /**
         * Normalises a comma list into escaped SQL literals. Items that are already quoted are
         * unquoted first, so they are not quoted twice. "'a', b,,'it''s'" becomes 'a','b','it''s',
         * and the empty item is dropped. The length check keeps a lone quote from being stripped
         * to nothing.
         */
        private static String escapeList(String values) {
            StringBuilder result = new StringBuilder();
            for (String item : values.split(",")) {
                String value = item.trim();
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1).replace("''", "'");
                }
                if (value.isEmpty()) continue;
                if (result.length() > 0) result.append(",");
                result.append(DatabaseUtils.sqlEscapeString(value));
            }
            return result.toString();
        }

        /**
         * purposeSum, clearSum and notify are unboxed, so each must be present in values or a
         * NullPointerException is thrown. A positive target is met at or above purposeSum and a
         * negative one at or below it, e.g. target -500 with clearSum -600. A zero target never
         * notifies. This method fires on every call while the target is met.
         */
        public static void notifyIfCompleted(Context context, long purposeId, ContentValues values) {
            double purposeSum = values.getAsDouble("purposeSum");
            double clearSum = values.getAsDouble("clearSum");

            if (values.getAsBoolean("notify"))
            if ((purposeSum >  0 && clearSum >= purposeSum) || (purposeSum < 0 && clearSum <= purposeSum))
                showCompletedNotification(context, purposeId, values.getAsString("name"));
        }

        /**
         * Fires only when the sum crosses the target. With target 1000, a change from 950 to 1020
         * notifies, but a change from 1010 to 1100 does not. The cursor must be positioned on a
         * row that has notify, purposeSum, name and _id columns.
         */
        public static void notifyIfCompletedFromCursor(Context context, Cursor cursor, double oldSum, double newSum) {
            boolean notify = cursor.getInt(cursor.getColumnIndex("notify")) == 1;
            double purposeSum = cursor.getDouble(cursor.getColumnIndex("purposeSum"));

            if (notify
                    && ((purposeSum > 0 && oldSum < purposeSum && newSum >= purposeSum) || (purposeSum < 0 && oldSum > purposeSum && newSum<= purposeSum))) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                showCompletedNotification(context, cursor.getLong(cursor.getColumnIndex("_id")), name);
            }
        }

        /**
         * Posts to the "default" channel. Every notification uses R.string.purposes as the
         * PendingIntent request code, and FLAG_UPDATE_CURRENT refreshes the extras of that shared
         * intent. The notification id is purposeId cast to int, so a later notification for the
         * same purpose replaces the earlier one.
         */
        public static void showCompletedNotification(Context context, long purposeId, String purposeName) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");

            Intent appIntent = new Intent(context, StartActivity.class);
            appIntent.putExtra("START_MENU_ITEM_ID", R.string.purposes);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.purposes, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String message = context.getString(R.string.purpose_completed_message, purposeName);

            builder.setSmallIcon(android.R.drawable.stat_notify_chat);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            builder.setTicker(message);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);

            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.notify((int)purposeId, builder.build());
        }
    }

    /**
     * period is typed INTEGER and notify BOOLEAN here, while queryClearSum reads period as a
     * string. clearSum is stored too, holding the value queryClearSum computes.
     */
    public static final ColumnMap purposeColumnMap = SyncColumns.SyncTableHelper.buildColumnMap()
            .add("name", "name", ColumnMap.Type.STRING)
            .add("currencyId", "currencyId", ColumnMap.Type.STRING)
            .add("purposeSum", "purposeSum", ColumnMap.Type.DOUBLE)
            .add("clearSum", "clearSum", ColumnMap.Type.DOUBLE)
            .add("startDate", "startDate", ColumnMap.Type.STRING)
            .add("finishDate", "finishDate", ColumnMap.Type.STRING)
            .add("period", "period", ColumnMap.Type.INTEGER)
            .add("types", "types", ColumnMap.Type.STRING)
            .add("accounts", "accounts", ColumnMap.Type.STRING)
            .add("groups", "groups", ColumnMap.Type.STRING)
            .add("categories", "categories", ColumnMap.Type.STRING)
            .add("notify", "notify", ColumnMap.Type.BOOLEAN)
            .add("taskId", "taskId", ColumnMap.Type.STRING)
            .add("color", "color", ColumnMap.Type.INTEGER)
            .build();

    /**
     * color is NOT NULL with no default, so every insert must supply it. period defaults to 0,
     * which queryClearSum treats as "no date filter", and notify defaults to on. The currency
     * foreign key blocks deleting a currency still used by a purpose, and UNIQUE on taskId limits
     * each task id to one purpose.
     */
    public static final String purposeTableSql = SyncColumns.SyncTableHelper.createTable("purpose", new String[]{
            "name TEXT NOT NULL",
            "currencyId STRING NOT NULL",
            "purposeSum DOUBLE NOT NULL",
            "clearSum DOUBLE NOT NULL",
            "startDate DATETIME NOT NULL",
            "finishDate DATETIME NOT NULL",
            "period INTEGER NOT NULL DEFAULT 0",
            "types TEXT",
            "accounts TEXT",
            "groups TEXT",
            "categories TEXT",
            "notify INTEGER NOT NULL DEFAULT 1",
            "taskId STRING UNIQUE",
            "color INTEGER NOT NULL",

            "FOREIGN KEY (currencyId) REFERENCES currency (remoteId) ON DELETE RESTRICT ON UPDATE CASCADE",

            "FOREIGN KEY (taskId) REFERENCES task (remoteId) ON DELETE RESTRICT ON UPDATE CASCADE"
    });
}
