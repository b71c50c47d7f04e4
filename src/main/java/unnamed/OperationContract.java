/*
 * Declares the content URIs, column list, SQL projection maps, typed column map and CREATE TABLE
 * statements for the operation table and a temporary copy of it. The projection maps are layered:
 * most start from an earlier map through the ProjectionMapBuilder copy constructor and then add or
 * redefine keys, so a change to operationProjectionMap also reaches the view and task maps built
 * on it. The expressions refer to table aliases such as fa, ta, fc, tc, category, categoryGroup,
 * shareTweak, task and account. A query that uses a map must join tables under the aliases that
 * map names.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

import unnamed.ProjectionMap.ProjectionMapBuilder;

public interface OperationContract{
    public static final Uri baseUri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.brarano.finmonitor.provider")
            .appendPath("operation")
            .build();

    /**
     * reportUri and scheduledUri keep the same path as baseUri and differ only by a query
     * parameter, so the handler of a URI must read its query string, not its path, to tell them
     * apart.
     */
    public static final Uri reportUri = baseUri.buildUpon().appendQueryParameter("report", "true").build();

    public static final Uri scheduledUri = baseUri.buildUpon().appendQueryParameter("scheduled", "true").build();

    /**
     * Only the operation-specific names are listed here, and the sync helper appends its shared
     * columns. The owner columns have no counterpart in operationTableSql; operationProjectionMap
     * fills them from joined tables.
     */
    public static final String[] operationColumns = SyncColumns.SyncTableHelper.appendColumns(new String[]{
            "type",
            "date",
            "fromAccountId",
            "fromAccountOwner",
            "toAccountId",
            "toAccountOwner",
            "categoryId",
            "categoryOwner",
            "taskId",
            "sum",
            "currencyRate",
            "curdirCount",
            "comment",
            "confirmed",
            "receipt"});

    /**
     * Starts from the sync helper's base map for "operation" and maps each output name to a
     * qualified column. The owner columns come from the joined accounts fa and ta and from
     * category. currencyId is derived: for type 0 it is the source account's currency, and for any
     * other type it is the destination account's currency, so a type 1 row reports ta.currencyId.
     */
    public static final Map<String, String> operationProjectionMap = SyncColumns.SyncTableHelper.buildProjectionMap("operation")
            .addColumn("type", "operation", "type")
            .addColumn("date", "operation", "date")
            .addColumn("fromAccountId", "operation", "fromAccountId")
            .addColumn("fromAccountOwner", "fa", "owner")
            .addColumn("toAccountId", "operation", "toAccountId")
            .addColumn("toAccountOwner", "ta", "owner")
            .addColumn("categoryId", "operation", "categoryId")
            .addColumn("categoryOwner", "category", "owner")
            .addColumn("groupId", "category", "groupId")
            .addExpression("currencyId", "CASE WHEN operation.type=0 THEN fa.currencyId ELSE ta.currencyId END")
            .addColumn("taskId", "operation", "taskId")
            .addColumn("sum", "operation", "sum")
            .addColumn("currencyRate", "operation", "currencyRate")
            .addColumn("curdirCount", "operation", "curdirCount")
            .addColumn("comment", "operation", "comment")
            .addColumn("confirmed", "operation", "confirmed")
            .addColumn("fromSms", "operation", "fromSms")
            .addColumn("receipt", "operation", "receipt")
            .build()
            .getMap();

    /**
     * Adds display fields: account and category names, currency symbols from fc and tc, and the
     * local-time day and year-month of date. totalSum normalises the amount. Types below 2 give
     * curdirCount*sum. For other types, a currencyRate of -1 (the column default) uses sum
     * unchanged. Otherwise a curdirCount of 1 multiplies sum by the rate and any other curdirCount
     * divides by it, e.g. sum 100 with rate 4 gives 400 or 25.
     */
    public static final Map<String, String> operationViewProjectionMap = new ProjectionMapBuilder(operationProjectionMap)
            .addColumn("fa_name", "fa", "name")
            .addColumn("fc_symbol", "fc", "symbol")
            .addColumn("ta_name", "ta", "name")
            .addColumn("tc_symbol", "tc", "symbol")
            .addColumn("category_name", "category", "name")
            .addColumn("categoryGroup", "categoryGroup", "name")
            .addExpression("dayLocal", "strftime('%d', date, 'localtime')")
            .addExpression("yearMonth", "strftime('%Y%m', date, 'localtime')")
            .addExpression("totalSum", "CASE WHEN operation.type<2 THEN operation.curdirCount*operation.sum ELSE CASE WHEN operation.currencyRate=-1 THEN operation.sum ELSE CASE WHEN operation.curdirCount=1 THEN operation.sum*operation.currencyRate ELSE operation.sum/operation.currencyRate END END END")
            .addColumn("alias", "shareTweak", "alias")
            .addColumn("color", "shareTweak", "color")
            .build()
            .getMap();

    /**
     * isActive is 1 before the first run (workedCount 0) and 0 for periodType 0 after it. With
     * finishType 1 it compares counts, so finishCount 5 and workedCount 5 give 0. nextWorkDate
     * adds workedCount*periodValue days, weeks (times 7) or months to initDate, so periodType 2
     * with workedCount 3 and periodValue 2 builds the modifier '+42 days'. dayLocal and yearMonth
     * are redefined under the view map's names with the same shift applied to date.
     */
    public static final Map<String, String> taskProjectionMap = new ProjectionMapBuilder(operationViewProjectionMap)
            .addColumn("taskDbId", "task", "_id")
            .addExpression("isActive", "CASE WHEN task.workedCount=0 THEN 1 ELSE CASE WHEN task.periodType=0 THEN 0 ELSE CASE WHEN task.finishType=1 THEN (task.finishCount>task.workedCount) ELSE CASE WHEN task.finishType=2 THEN (task.finishDate>task.lastWorked) ELSE 1 END END END END")
            .addExpression("nextWorkDate", "CASE WHEN task.periodType=1 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' days') ELSE CASE WHEN task.periodType=2 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*7*task.periodValue)||' days') ELSE CASE WHEN task.periodType=3 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' months') ELSE initDate END END END")
            .addExpression("dayLocal", "CASE WHEN task.periodType=1 THEN strftime('%d', date, '+'||(task.workedCount*task.periodValue)||' days', 'localtime') ELSE CASE WHEN task.periodType=2 THEN strftime('%d', date, '+'||(task.workedCount*7*task.periodValue)||' days', 'localtime') ELSE CASE WHEN task.periodType=3 THEN strftime('%d', date, '+'||(task.workedCount*task.periodValue)||' months', 'localtime') ELSE strftime('%d', date, 'localtime') END END END")
            .addExpression("yearMonth", "CASE WHEN task.periodType=1 THEN strftime('%Y%m', date, '+'||(task.workedCount*task.periodValue)||' days', 'localtime') ELSE CASE WHEN task.periodType=2 THEN strftime('%Y%m', date, '+'||(task.workedCount*7*task.periodValue)||' days', 'localtime') ELSE CASE WHEN task.periodType=3 THEN strftime('%Y%m', date, '+'||(task.workedCount*task.periodValue)||' months', 'localtime') ELSE strftime('%Y%m', date, 'localtime') END END END")
            .build()
            .getMap();

    /**
     * Built from scratch, without the sync base map or any owner joins. It pairs each operation
     * with its task's scheduling columns. The task's finishDate is exposed as taskFinishDate, so
     * it does not share a key with any other entry.
     */
    public static final Map<String, String> operationTaskProjectionMap = new ProjectionMapBuilder()
            .addColumn("type", "operation", "type")
            .addColumn("date", "operation", "date")
            .addColumn("fromAccountId", "operation", "fromAccountId")
            .addColumn("toAccountId", "operation", "toAccountId")
            .addExpression("currencyId", "CASE WHEN operation.type=0 THEN fa.currencyId ELSE ta.currencyId END")
            .addColumn("categoryId", "operation", "categoryId")
            .addColumn("groupId", "category", "groupId")
            .addColumn("taskId", "operation", "taskId")
            .addColumn("sum", "operation", "sum")
            .addColumn("currencyRate", "operation", "currencyRate")
            .addColumn("curdirCount", "operation", "curdirCount")
            .addColumn("comment", "operation", "comment")
            .addColumn("confirmed", "operation", "confirmed")
            .addColumn("fromSms", "operation", "fromSms")
            .addColumn("receipt", "operation", "receipt")
            .addColumn("owner", "operation", "owner")
            .addColumn("taskDbId", "task", "_id")
            .addColumn("initDate", "task", "initDate")
            .addColumn("workedCount", "task", "workedCount")
            .addColumn("lastWorked", "task", "lastWorked")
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
     * Both date and initDate are replaced by the next due date, computed as in nextWorkDate, so a
     * scheduled row shows when it will fire next rather than when its task began. For finishType
     * 1, finishCount becomes the remaining runs, e.g. 10 - 4 = 6. Other finish types keep the
     * stored count.
     */
    public static final Map<String, String> scheduledProjectionMap = new ProjectionMapBuilder(operationTaskProjectionMap)
            .addExpression("date", "CASE WHEN task.periodType=1 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' days') ELSE CASE WHEN task.periodType=2 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*7*task.periodValue)||' days') ELSE CASE WHEN task.periodType=3 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' months') ELSE initDate END END END")
            .addExpression("initDate", "CASE WHEN task.periodType=1 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' days') ELSE CASE WHEN task.periodType=2 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*7*task.periodValue)||' days') ELSE CASE WHEN task.periodType=3 THEN strftime('%Y-%m-%d %H:%M:%S', initDate, '+'||(task.workedCount*task.periodValue)||' months') ELSE initDate END END END")
            .addExpression("finishCount", "CASE WHEN task.finishType=1 THEN (task.finishCount-task.workedCount) ELSE task.finishCount END")
            .build()
            .getMap();

    /**
     * The sum and count entries are aggregates. Without a GROUP BY over the plain keys
     * (operationType, yearMonth, currencyId, accountId, categoryId, groupId), all rows collapse
     * into one. Type 0 amounts are negated, and rows with a taskId go to the scheduled totals. For
     * example, an unscheduled type 0 row of 50 and a type 1 row of 80, both with curdirCount 1,
     * give sum 30 and scheduledSum 0. The count entries add curdirCount, so they equal row counts
     * only when every curdirCount is 1.
     */
    public static final Map<String, String> statisticsProjectionMap = new ProjectionMapBuilder()
            .addColumn("operationType", "operation", "type")
            .addExpression("yearMonth", "strftime('%Y%m', date, 'localtime')")
            .addColumn("currencyId", "account", "currencyId")
            .addColumn("accountId", "account", "remoteId")
            .addColumn("categoryId", "operation", "categoryId")
            .addColumn("groupId", "category", "groupId")
            .addExpression("sum", "SUM(CASE WHEN operation.taskId IS NULL THEN (CASE  WHEN operation.type=0 THEN operation.curdirCount*operation.sum*-1 ELSE operation.curdirCount*operation.sum END) ELSE 0 END)")
            .addExpression("scheduledSum", "SUM(CASE WHEN operation.taskId IS NOT NULL THEN (CASE  WHEN operation.type=0 THEN operation.curdirCount*operation.sum*-1 ELSE operation.curdirCount*operation.sum END) ELSE 0 END)")
            .addExpression("count", "SUM(CASE WHEN operation.taskId IS NULL THEN operation.curdirCount ELSE 0 END)")
            .addExpression("scheduledCount", "SUM(CASE WHEN operation.taskId IS NOT NULL THEN operation.curdirCount ELSE 0 END)")
            .build()
            .getMap();

    /**
     * Types for the stored operation columns, on top of the sync helper's base entries. Joined and
     * derived fields are absent. confirmed and fromSms are BOOLEAN here but are stored as INTEGER
     * 0/1 in operationTableSql.
     */
    public static final ColumnMap operationColumnMap = SyncColumns.SyncTableHelper.buildColumnMap()
            .add("type", "type", ColumnMap.Type.INTEGER)
            .add("date", "date", ColumnMap.Type.STRING)
            .add("fromAccountId", "fromAccountId", ColumnMap.Type.STRING)
            .add("toAccountId", "toAccountId", ColumnMap.Type.STRING)
            .add("categoryId", "categoryId", ColumnMap.Type.STRING)
            .add("taskId", "taskId", ColumnMap.Type.STRING)
            .add("sum", "sum", ColumnMap.Type.DOUBLE)
            .add("currencyRate", "currencyRate", ColumnMap.Type.DOUBLE)
            .add("curdirCount", "curdirCount", ColumnMap.Type.DOUBLE)
            .add("comment", "comment", ColumnMap.Type.STRING)
            .add("confirmed", "confirmed", ColumnMap.Type.BOOLEAN)
            .add("fromSms", "fromSms", ColumnMap.Type.BOOLEAN)
            .add("receipt", "receipt", ColumnMap.Type.STRING)
            .build();

    /**
     * type, date and sum are required. The currencyRate default of -1 is the value totalSum treats
     * as "no conversion", and curdirCount defaults to 1. Each foreign key targets remoteId.
     * RESTRICT blocks deleting a referenced account, category or task, and CASCADE rewrites the
     * ids here when a remoteId changes. UNIQUE on taskId allows at most one operation per non-null
     * task id, while SQLite still allows many rows with a NULL taskId.
     */
    public static final String operationTableSql = SyncColumns.SyncTableHelper.createTable("operation", new String[]{
            "type INTEGER NOT NULL",
            "date DATETIME NOT NULL",
            "fromAccountId STRING",
            "toAccountId STRING",
            "categoryId STRING",
            "taskId STRING UNIQUE",
            "sum DOUBLE NOT NULL",
            "currencyRate DOUBLE NOT NULL DEFAULT -1",
            "curdirCount DOUBLE NOT NULL DEFAULT 1",
            "comment TEXT",
            "confirmed INTEGER NOT NULL DEFAULT 1",
            "fromSms INTEGER NOT NULL DEFAULT 0",
            "receipt TEXT",

            "FOREIGN KEY (fromAccountId) REFERENCES account (remoteId) ON DELETE RESTRICT ON UPDATE CASCADE",

            "FOREIGN KEY (toAccountId) REFERENCES account (remoteId) ON DELETE RESTRICT ON UPDATE CASCADE",

            "FOREIGN KEY (categoryId) REFERENCES category (remoteId) ON DELETE RESTRICT ON UPDATE CASCADE",

            "FOREIGN KEY (taskId) REFERENCES task (remoteId) ON DELETE RESTRICT ON UPDATE CASCADE"
    });

    /**
     * Has the same columns as operationTableSql but no UNIQUE on taskId and no foreign keys. Rows
     * here can therefore repeat a task id or point to ids absent from the referenced tables. It is
     * built with createTableSql and a true flag instead of createTable.
     */
    public static final String tempOperationTableSql = SyncColumns.SyncTableHelper.createTableSql("temp_operation", true, new String[]{
            "type INTEGER NOT NULL",
            "date DATETIME NOT NULL",
            "fromAccountId STRING",
            "toAccountId STRING",
            "categoryId STRING",
            "taskId STRING",
            "sum DOUBLE NOT NULL",
            "currencyRate DOUBLE NOT NULL DEFAULT -1",
            "curdirCount DOUBLE NOT NULL DEFAULT 1",
            "comment TEXT",
            "confirmed INTEGER NOT NULL DEFAULT 1",
            "fromSms INTEGER NOT NULL DEFAULT 0",
            "receipt TEXT"
    });
}
