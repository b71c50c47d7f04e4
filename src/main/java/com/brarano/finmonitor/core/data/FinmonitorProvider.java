/*
 * Serves the app's finance tables (shareTweak, currency, account, categoryGroup, category, task,
 * operation, purpose, report, rate, smsParser) through the Android content-provider calls. Each
 * call turns the URI code from uriMatcher into a table and a ColumnMap or projection map, then
 * hands the work to insertRecord, updateRecords or deleteRecords, or to a strict
 * SQLiteQueryBuilder. Each table has a pair of codes such as 301 and 302; insert accepts only the
 * first, while update, delete and query accept both and use isItemUri to tell single-row calls
 * from collection calls. Calls flagged by isSyncUpdate skip the local side effects: clearSum
 * recalculation for purposes, completion notifications, scheduler setup, soft deletion and the
 * deleted-row filter on queries. Report queries on operations first rebuild temp_operation with
 * projected future occurrences of scheduled operations, then read it together with real rows.
 */
package com.brarano.finmonitor.core.data;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.brarano.finmonitor.core.data.base.BaseFinmonitorProvider;
import com.brarano.finmonitor.core.data.utils.ColumnMap;
import com.brarano.finmonitor.core.scheduler.SchedulerService;

import java.util.Date;

import unnamed.AccountColumns;
import unnamed.CategoryColumns;
import unnamed.CategoryGroupColumns;
import unnamed.CurrencyColumns;
import unnamed.EntityUtils;
import unnamed.OperationContract;
import unnamed.PurposeContract;
import unnamed.RateColumns;
import unnamed.ReportColumns;
import unnamed.ShareTweakColumns;
import unnamed.SmsParserColumns;
import unnamed.SyncColumns;
import unnamed.SyncEngine;
import unnamed.TaskColumns;

/**
 * Relies on members it does not declare here (getDatabase, uriMatcher, alarmManager, isSyncUpdate,
 * isSyncStart, isItemUri, whereIdClause and the insertRecord, updateRecords and deleteRecords
 * helpers), so changes to how those behave affect every method below.
 */
public class FinmonitorProvider extends BaseFinmonitorProvider {

    /**
     * Content providers are created by the Android system, which needs a public no-argument
     * constructor; all setup happens elsewhere.
     */
    public FinmonitorProvider() {
    }

    /**
     * Picks the table, ColumnMap and conflict policy from the URI code, maps the values and
     * inserts them with insertRecord, returning the URI of the new row. Item codes such as 302 are
     * not listed, so they reach the default branch and throw UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = this.getDatabase();
        // Computed once. It switches off the purpose clearSum calculation, the completion
        // notification and the scheduler restart further down, so rows arriving from sync are
        // stored as sent.
        final boolean syncUpdate = isSyncUpdate(uri);

        final int uriType = uriMatcher.match(uri);
        ColumnMap columnMap = null;
        String table = null;
        // With CONFLICT_NONE a row that collides with a unique key makes the insert fail, unless a
        // case below picks another policy.
        int conflict = SQLiteDatabase.CONFLICT_NONE;
        switch (uriType) {
            case 101:
                columnMap = ShareTweakColumns.columnMap;
                // Copies the version already stored for the same remoteId into the values, so the
                // REPLACE below keeps it. When no row matches, longForQuery throws (it needs one
                // result row) and the empty catch leaves version as the caller supplied it.
                try {
                    values.put("version",
                            DatabaseUtils.longForQuery(db, "SELECT version FROM shareTweak WHERE remoteId=?",
                                    new String[]{values.getAsString("remoteId")}));
                } catch (Exception e) {
                }
                table = "shareTweak";
                // REPLACE removes a row that collides on a unique key and writes the new one
                // instead of failing.
                conflict = SQLiteDatabase.CONFLICT_REPLACE;
                break;
            case 201:
                table = "currency";
                columnMap = CurrencyColumns.COLUMN_MAP;
                // Only when the caller supplies an explicit _id may a currency overwrite an
                // existing row; without _id the insert keeps the failing default.
                conflict = values.containsKey("_id") ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE;
                break;
            case 301:
                table = "account";
                columnMap = AccountColumns.COLUMN_MAP;
                break;
            case 401:
                table = "categoryGroup";
                columnMap = CategoryGroupColumns.COLUMN_MAP;
                // Unlike currency and category, a categoryGroup insert that carries an existing
                // _id is dropped, and the stored row stays as it is.
                conflict = values.containsKey("_id") ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_NONE;
                break;
            case 501:
                table = "category";
                columnMap = CategoryColumns.COLUMN_MAP;
                conflict = values.containsKey("_id") ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE;
                break;
            case 601:
                table = "task";
                columnMap = TaskColumns.columnMap;
                break;
            case 701:
                table = "operation";
                columnMap = OperationContract.operationColumnMap;
                break;
            case 801:
                table = "purpose";
                columnMap = PurposeContract.purposeColumnMap;
                // For a purpose created locally and not tied to a task, clearSum is computed from
                // existing data before the row exists. Sync inserts and task-linked purposes keep
                // whatever clearSum the values carry.
                if ((!syncUpdate) && (TextUtils.isEmpty(values.getAsString("taskId")))) {
                    values.put("clearSum", PurposeContract.PurposeHelper.queryClearSum(db, values));
                }
                break;
            case 901:
                table = "report";
                columnMap = ReportColumns.columnMap;
                break;
            case 1001:
                table = "rate";
                columnMap = RateColumns.columnMap;
                break;
            case 1101:
                table = "smsParser";
                columnMap = SmsParserColumns.columnMap;
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized URI: " + uri);
        }

        // Only the mapped copy is written. The raw values are still read below for taskId, so
        // their keys must stay under the names used before mapping.
        Uri newUri = insertRecord(db, uri, table, columnMap.map(values), syncUpdate, conflict);
        // The new row id is taken from the last path segment of the returned URI, so insertRecord
        // must return an item URI that ends in the numeric id.
        if ((!syncUpdate) && "purpose".equals(table) &&
                (TextUtils.isEmpty(values.getAsString("taskId")))) {
            PurposeContract.PurposeHelper.notifyIfCompleted(getContext(),
                    Long.parseLong(newUri.getLastPathSegment()), values);
        }

        // Inserting a local task asks SchedulerService to set up again, so the new task is picked
        // up; sync inserts do not trigger this.
        if ((!syncUpdate) && "task".equals(table))
            SchedulerService.startSetup(getContext(), false);
        return newUri;
    }

    /**
     * Resolves the table and ColumnMap for both codes of each pair. For item codes whereIdClause
     * merges the URI id into the caller's selection. Purpose URIs may carry flags that divert to
     * bulk clearSum work and return early. Afterwards it handles the scheduler and notification
     * side effects for single purpose and task rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = this.getDatabase();
        final int uriType = uriMatcher.match(uri);
        boolean itemUri = isItemUri(uriType);
        final boolean syncUpdate = isSyncUpdate(uri);
        // resolveConflict is only a marker key. It is removed from the values before mapping, so
        // it never reaches the database as a column.
        final boolean resolveConflict = values.containsKey("resolveConflict");

        String table = null;
        String where = (itemUri ? whereIdClause(uri, selection) : selection);
        ColumnMap columnMap = null;
        switch (uriType) {
            case 101:
            case 102:
                table = "shareTweak";
                columnMap = ShareTweakColumns.columnMap;
                break;
            case 201:
            case 202:
                table = "currency";
                columnMap = CurrencyColumns.COLUMN_MAP;
                break;
            case 301:
            case 302:
                table = "account";
                columnMap = AccountColumns.COLUMN_MAP;
                break;
            case 401:
            case 402:
                table = "categoryGroup";
                columnMap = CategoryGroupColumns.COLUMN_MAP;
                break;
            case 501:
            case 502:
                table = "category";
                columnMap = CategoryColumns.COLUMN_MAP;
                break;
            case 601:
            case 602:
                table = "task";
                columnMap = TaskColumns.columnMap;
                break;
            case 701:
            case 702:
                table = "operation";
                columnMap = OperationContract.operationColumnMap;
                break;
            case 801:
            case 802:
                table = "purpose";
                columnMap = PurposeContract.purposeColumnMap;
                // The flags are checked in this order, and the first one present returns at once.
                // None of the later steps run: no mapping, no clearing of deleted, no
                // notification. recalcClearSum works on the rows matched by where, while the add
                // and subtract flags read the values as a description of one operation rather than
                // as purpose columns.
                if (uri.getQueryParameter("recalcClearSum") != null)
                    return recalculatePurposeClearSums(db, where, selectionArgs);
                if (uri.getQueryParameter("addToClearSum") != null)
                    return applyOperationToPurposes(db, values, true);
                if (uri.getQueryParameter("substractClearSum") != null)
                    return applyOperationToPurposes(db, values, false);
                // clearSum is recalculated for local edits and for sync edits marked
                // resolveConflict, but never for task-linked purposes. When resolving a conflict
                // the row's dirty column is also set to SyncColumns.DIRTY_DEFAULT.
                if ((!syncUpdate || resolveConflict) && TextUtils.isEmpty(values.getAsString("taskId"))) {
                    if (resolveConflict) {
                        values.put("dirty", SyncColumns.DIRTY_DEFAULT);
                    }
                    values.put("clearSum", PurposeContract.PurposeHelper.queryClearSum(db, values));
                }
                break;
            case 901:
            case 902:
                table = "report";
                columnMap = ReportColumns.columnMap;
                break;
            case 1001:
            case 1002:
                table = "rate";
                columnMap = RateColumns.columnMap;
                break;
            case 1101:
            case 1102:
                table = "smsParser";
                columnMap = SmsParserColumns.columnMap;
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized URI: " + uri);
        }

        values.remove("resolveConflict");
        int result = 0;
        final ContentValues mappedValues = columnMap.map(values);
        // Every local update clears deleted, so editing a soft-deleted row makes it visible again.
        // Sync updates leave deleted as the sync sends it.
        if (!syncUpdate)
            mappedValues.putNull("deleted");

        // For a sync-start operation URI the update runs as two statements in one transaction. The
        // first targets rows with a taskId. The second targets at most 100 rows chosen by a
        // subquery ordered by confirmed ascending, then date and _id descending. The caller's
        // where text is pasted into that subquery, so its placeholders are bound by the same
        // selectionArgs. result adds up both counts.
        if ("operation".equals(table) && isSyncStart(uri)) {
            db.beginTransaction();
            try {
                // Scheduled operations first, then only the latest 100 of the rest
                result += updateRecords(db, uri, table, mappedValues,
                        DatabaseUtils.concatenateWhere(where, "operation.taskId IS NOT NULL"),
                        selectionArgs, syncUpdate);
                result += updateRecords(db, uri, table, mappedValues, "_id IN (SELECT _id FROM " + table +
                        " WHERE " + where + " ORDER BY operation.confirmed, operation.date DESC, _id DESC LIMIT 100)",
                        selectionArgs, syncUpdate);

                // Lets other threads that are waiting on the database run, committing the work
                // done so far, before the transaction is marked successful.
                db.yieldIfContendedSafely();
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        } else {
            result = updateRecords(db, uri, table, mappedValues, where, selectionArgs, syncUpdate);
        }

        // Only single purpose updates that are local, or that resolve a conflict, notify; bulk
        // updates never do. The check reads the mapped values, and the id comes from the URI's
        // last segment.
        if ((itemUri && (!syncUpdate || resolveConflict) && "purpose".equals(table)) &&
                (TextUtils.isEmpty(mappedValues.getAsString("taskId")))) {
            PurposeContract.PurposeHelper.notifyIfCompleted(getContext(),
                    Long.parseLong(uri.getLastPathSegment()), mappedValues);
        }

        // A task edited with the manualUpdate flag has its pending alarm cancelled first. The
        // scheduler is set up again only when the change is local, so a sync edit cancels the
        // alarm without rescheduling it here.
        if (itemUri && "task".equals(table) &&
                uri.getQueryParameter("manualUpdate") != null) {
            cancelNotification(ContentUris.parseId(uri));
            if (!syncUpdate)
                SchedulerService.startSetup(getContext(), false);
        }
        return result;
    }

    /**
     * Chooses between soft and hard deletion. A local delete only sets deleted, so the rows drop
     * out of non-sync queries but stay for sync. Sync deletes, and single rows that
     * hasUnsyncedRows reports as never synced, are removed with deleteRecords.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = this.getDatabase();
        final int uriType = uriMatcher.match(uri);
        boolean itemUri = isItemUri(uriType);
        final boolean syncUpdate = isSyncUpdate(uri);

        String table = null;
        String where = (itemUri ? whereIdClause(uri, selection) : selection);
        switch (uriType) {
            case 101:
            case 102:
                table = "shareTweak";
                break;
            case 201:
            case 202:
                table = "currency";
                break;
            case 301:
            case 302:
                table = "account";
                break;
            case 401:
            case 402:
                table = "categoryGroup";
                break;
            case 501:
            case 502:
                table = "category";
                break;
            case 601:
            case 602:
                table = "task";
                break;
            case 701:
            case 702:
                table = "operation";
                break;
            case 801:
            case 802:
                table = "purpose";
                break;
            case 901:
            case 902:
                table = "report";
                break;
            case 1001:
            case 1002:
                table = "rate";
                break;
            case 1101:
            case 1102:
                table = "smsParser";
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized URI: " + uri);
        }

        int result = 0;
        boolean unsyncedRows = false;
        if (itemUri) {
            // Only item URIs are checked for unsynced rows, so a local bulk delete always
            // soft-deletes, even rows that never reached the server.
            unsyncedRows = hasUnsyncedRows(table, where);
            // The task's alarm is cancelled for soft and hard deletes alike, using the id parsed
            // from the URI.
            if ("task".equals(table))
                cancelNotification(ContentUris.parseId(uri));
        }

        // Example: locally deleting one row with version=0, dirty set and sync null removes it for
        // good. Locally deleting any other row sets deleted to DIRTY_DEFAULT through
        // updateRecords, without changing the sync state.
        if (!syncUpdate && !unsyncedRows) {
            ContentValues values = new ContentValues();
            values.put("deleted", SyncColumns.DIRTY_DEFAULT);
            result = updateRecords(db, uri, table, values, where, selectionArgs, false);
        } else {
            result = deleteRecords(db, uri, table, where, selectionArgs, true);
        }
        return result;
    }

    /**
     * A PendingIntent matches an existing one by its intent's component and its request code, so
     * cancel finds only an alarm created for SchedulerNotificationReceiver with the same code. The
     * cast keeps only the low 32 bits of the task id.
     */
    private void cancelNotification(long taskId) {
        Intent intent = new Intent(getContext(), SchedulerService.SchedulerNotificationReceiver.class);
        assert (getContext() != null);
        PendingIntent pt = PendingIntent.getBroadcast(getContext(),
                (int) taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pt);
    }


    /**
     * Builds a strict query for each URI code, in one of three shapes. A joinAll list (collection,
     * local, no projection) gets the widest joins and a display projection map. Other collection
     * queries get a narrow join, and item queries a middle-sized one. Default sort orders apply
     * only to collection codes and only when the caller passes none. With setStrict and projection
     * maps, only columns named in the chosen map can be selected.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = this.getDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setStrict(true);
        final int uriType = uriMatcher.match(uri);
        final boolean itemUri = isItemUri(uriType);
        final boolean syncUpdate = isSyncUpdate(uri);
        // Example: a local list query with a null projection gets the joined view with owner
        // aliases. Passing any projection, even the same columns, switches to the lighter branch
        // and its smaller projection map.
        final boolean joinAll = (!itemUri && !syncUpdate && projection == null);
        // -1 marks a collection query, and the id clause below is skipped for it.
        final long id = itemUri ? ContentUris.parseId(uri) : -1;
        boolean isFirstWhereClause = true;

        String table = null;
        String groupBy = null;
        switch (uriType) {
            case 101:
            case 102:
                // A local shareTweak list with no projection is limited to the stale account names
                // from SyncEngine, escaped and joined into an IN list placed before the caller's
                // selection.
                if (uriType == 101 && joinAll) {
                    selection = DatabaseUtils.concatenateWhere(
                            ("remoteId IN (" + EntityUtils.joinEscapedValues((Iterable) SyncEngine.getStaleAccountNames()) + ")"),
                            selection);
                }
                table = "shareTweak";
                qb.setTables("shareTweak");
                qb.setProjectionMap(ShareTweakColumns.projectionMap);
                break;
            case 201:
            case 202:
                if (uriType == 201 && TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "currency.code COLLATE NOCASE";
                }
                table = "currency";
                if (joinAll) {
                    qb.setTables("currency LEFT JOIN shareTweak ON currency.owner = shareTweak.remoteId");
                    qb.setProjectionMap(CurrencyColumns.CURRENCY_ALIAS_PROJECTION_MAP);
                } else if (!itemUri) {
                    qb.setTables("currency");
                    qb.setProjectionMap(CurrencyColumns.PROJECTION_MAP);
                } else {
                    qb.setTables("currency LEFT JOIN shareTweak ON currency.owner = shareTweak.remoteId");
                    qb.setProjectionMap(CurrencyColumns.CURRENCY_NAME_PROJECTION_MAP);
                }
                break;
            case 301:
            case 302:
                // The visible parameter works by presence alone: any value, even an empty one,
                // limits the list to accounts with visible=1.
                if (uriType == 301 && uri.getQueryParameter("visible") != null) {
                    selection = DatabaseUtils.concatenateWhere("account.visible=1", selection);
                }
                if (uriType == 301 && TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "currency.code COLLATE NOCASE, " +
                            "account.currencyId COLLATE NOCASE, " +
                            "account.name COLLATE NOCASE";
                }
                table = "account";
                if (joinAll) {
                    // Two subqueries add up confirmed, non-deleted, non-scheduled operations per
                    // account: expSum for money leaving through fromAccountId, inSum for money
                    // arriving through toAccountId. Incoming sums are converted: type 1 uses
                    // sum*curdirCount, a currencyRate of -1 takes sum unchanged, curdirCount=1
                    // multiplies by the rate and any other value divides by it. Example: sum 100
                    // at rate 2 gives 200 with curdirCount 1 and 50 otherwise.
                    qb.setTables("account JOIN currency ON account.currencyId = currency.remoteId" +
                            " LEFT JOIN shareTweak AS ast ON account.owner = ast.remoteId" +
                            " LEFT JOIN shareTweak AS cst ON currency.owner = cst.remoteId" +
                            " LEFT JOIN (SELECT fromAccountId, SUM(CASE WHEN type=0 THEN sum * curdirCount ELSE sum END) AS expSum" +
                            " FROM operation WHERE taskId IS NULL AND deleted IS NULL AND confirmed=1 GROUP BY fromAccountId)" +
                            " AS operation ON account.remoteId = operation.fromAccountId" +
                            " LEFT JOIN (SELECT toAccountId, SUM(CASE WHEN type=1 THEN sum * curdirCount" +
                            " WHEN currencyRate=-1 THEN sum WHEN curdirCount=1 THEN sum*currencyRate ELSE sum/currencyRate END) AS inSum" +
                            " FROM operation WHERE taskId IS NULL AND deleted IS NULL AND confirmed=1 GROUP BY toAccountId)" +
                            " AS operation ON account.remoteId = operation.toAccountId"
                    );
                    qb.setProjectionMap(AccountColumns.ACCOUNT_DETAIL_PROJECTION_MAP);
                } else if (!itemUri) {
                    qb.setTables("account JOIN currency ON account.currencyId = currency.remoteId");
                    qb.setProjectionMap(AccountColumns.ACCOUNT_PROJECTION_MAP);
                } else {
                    qb.setTables("account JOIN currency ON account.currencyId = currency.remoteId" +
                            " LEFT JOIN shareTweak AS ast ON account.owner = ast.remoteId"
                    );
                    qb.setProjectionMap(AccountColumns.ACCOUNT_NAME_PROJECTION_MAP);
                }
                break;
            case 401:
            case 402:
                if (uriType == 401 && TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "categoryGroup.name COLLATE NOCASE";
                }
                table = "categoryGroup";
                if (joinAll) {
                    qb.setTables("categoryGroup LEFT JOIN shareTweak ON categoryGroup.owner = shareTweak.remoteId");
                    qb.setProjectionMap(CategoryGroupColumns.GROUP_ALIAS_PROJECTION_MAP);
                } else if (!itemUri) {
                    qb.setTables("categoryGroup");
                    qb.setProjectionMap(CategoryGroupColumns.PROJECTION_MAP);
                } else {
                    qb.setTables("categoryGroup LEFT JOIN shareTweak ON categoryGroup.owner = shareTweak.remoteId");
                    qb.setProjectionMap(CategoryGroupColumns.GROUP_NAME_PROJECTION_MAP);
                }
                break;
            case 501:
                // A type of 0 selects categories of type 0 or 2, and any other number selects type
                // 1 or 2; both leave out archived categories. A value that is not a number throws
                // NumberFormatException.
                String type = uri.getQueryParameter("type");
                if (!TextUtils.isEmpty(type)) {
                    String typeCondition = (Integer.parseInt(type) == 0 ?
                            "(category.type=0 OR category.type=2) AND category.archive=0" :
                            "(category.type=1 OR category.type=2) AND category.archive=0");
                    selection = DatabaseUtils.concatenateWhere(typeCondition, selection);
                }
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "category.name COLLATE NOCASE";
                }
            // Case 501 has no break and falls through here, so the collection code shares the
            // table and projection setup with the item code.
            case 502:
                table = "category";
                if (joinAll) {
                    qb.setTables("category JOIN categoryGroup ON category.groupId = categoryGroup.remoteId" +
                            " LEFT JOIN shareTweak AS cst ON category.owner = cst.remoteId" +
                            " LEFT JOIN shareTweak AS gst ON categoryGroup.owner = gst.remoteId"
                    );
                    qb.setProjectionMap(CategoryColumns.CATEGORY_JOIN_PROJECTION_MAP);
                } else if (!itemUri) {
                    qb.setTables("category JOIN categoryGroup ON category.groupId = categoryGroup.remoteId");
                    qb.setProjectionMap(CategoryColumns.CATEGORY_PROJECTION_MAP);
                } else {
                    qb.setTables("category JOIN categoryGroup ON category.groupId = categoryGroup.remoteId" +
                            " LEFT JOIN shareTweak AS cst ON category.owner = cst.remoteId");
                    qb.setProjectionMap(CategoryColumns.CATEGORY_NAME_PROJECTION_MAP);
                }
                break;
            case 701:
            case 702:
                table = "operation";
                // A report query first rebuilds temp_operation, then unions it with real
                // confirmed, non-scheduled, non-deleted operations, leaving out type 2. Each row
                // joins its fromAccountId account for type 0 and its toAccountId account
                // otherwise. The caller's sortOrder is used as extra GROUP BY columns after
                // currencyId, and the output is always sorted by yearMonth DESC. Example: a
                // sortOrder of categoryId gives a groupBy of "currencyId, categoryId".
                if (uriType == 701 && uri.getQueryParameter("report") != null) {
                    rebuildTempOperations(db);
                    qb.setTables("(SELECT * FROM operation" +
                            " WHERE operation.taskId IS NULL" +
                            " AND operation.deleted IS NULL" +
                            " AND operation.confirmed=1" +
                            " AND operation.type<>2" +
                            " UNION SELECT * FROM temp_operation) AS operation" +
                            " LEFT JOIN account ON CASE WHEN operation.type=0" +
                            " THEN operation.fromAccountId=account.remoteId" +
                            " ELSE operation.toAccountId=account.remoteId END" +
                            " LEFT JOIN category ON operation.categoryId= category.remoteId"
                    );
                    qb.setProjectionMap(OperationContract.statisticsProjectionMap);
                    groupBy = "currencyId" +
                            (!TextUtils.isEmpty(sortOrder) ? ", " + sortOrder : "");
                    sortOrder = "yearMonth DESC";
                } else {
                    if (joinAll) {
                        // The scheduled view joins each operation to its task and replaces any
                        // sort order the caller gave with the next run date.
                        if (uri.getQueryParameter("scheduled") != null) {
                            qb.setTables("operation" +
                                    " LEFT JOIN account AS fa ON operation.fromAccountId = fa.remoteId" +
                                    " LEFT JOIN currency AS fc ON fa.currencyId = fc.remoteId" +
                                    " LEFT JOIN account AS ta ON operation.toAccountId = ta.remoteId" +
                                    " LEFT JOIN currency AS tc ON ta.currencyId = tc.remoteId" +
                                    " LEFT JOIN category ON operation.categoryId = category.remoteId" +
                                    " LEFT JOIN categoryGroup ON category.groupId = categoryGroup.remoteId" +
                                    " LEFT JOIN shareTweak ON operation.owner = shareTweak.remoteId" +
                                    " LEFT JOIN task ON operation.taskId = task.remoteId");
                            qb.setProjectionMap(OperationContract.taskProjectionMap);
                            sortOrder = "nextWorkDate ASC, _id DESC";
                        } else {
                            qb.setTables("operation" +
                                    " LEFT JOIN account AS fa ON operation.fromAccountId = fa.remoteId" +
                                    " LEFT JOIN currency AS fc ON fa.currencyId = fc.remoteId" +
                                    " LEFT JOIN account AS ta ON operation.toAccountId = ta.remoteId" +
                                    " LEFT JOIN currency AS tc ON ta.currencyId = tc.remoteId" +
                                    " LEFT JOIN category ON operation.categoryId = category.remoteId" +
                                    " LEFT JOIN categoryGroup ON category.groupId = categoryGroup.remoteId" +
                                    " LEFT JOIN shareTweak ON operation.owner = shareTweak.remoteId");
                            qb.setProjectionMap(OperationContract.operationViewProjectionMap);
                        }
                    } else if (!itemUri) {
                        qb.setTables("operation" +
                                " LEFT JOIN account AS fa ON operation.fromAccountId = fa.remoteId" +
                                " LEFT JOIN account AS ta ON operation.toAccountId = ta.remoteId" +
                                " LEFT JOIN category ON operation.categoryId = category.remoteId"
                        );
                        qb.setProjectionMap(OperationContract.operationProjectionMap);
                    } else {
                        qb.setTables("operation" +
                                " LEFT JOIN account AS fa ON operation.fromAccountId = fa.remoteId" +
                                " LEFT JOIN account AS ta ON operation.toAccountId = ta.remoteId" +
                                " LEFT JOIN category ON operation.categoryId = category.remoteId" +
                                " LEFT JOIN task ON operation.taskId = task.remoteId");
                        // For a single operation, the scheduled flag changes only the projection
                        // map; the joins stay the same.
                        if (uri.getQueryParameter("scheduled") != null)
                            qb.setProjectionMap(OperationContract.scheduledProjectionMap);
                        else
                            qb.setProjectionMap(OperationContract.operationTaskProjectionMap);
                    }
                }
                break;
            case 601:
            case 602:
                table = "task";
                if (joinAll) {
                    // Each task is joined to the operation and purpose rows that point to it
                    // through taskId, so a task can appear once per linked row.
                    qb.setTables("task" +
                            " LEFT JOIN operation ON task.remoteId = operation.taskId" +
                            " LEFT JOIN purpose ON task.remoteId = purpose.taskId"
                    );
                    qb.setProjectionMap(TaskColumns.objectIdProjectionMap);
                } else {
                    qb.setTables("task");
                    qb.setProjectionMap(TaskColumns.projectionMap);
                }
                break;
            case 801:
                // period<>0 evaluates to 0 or 1, so purposes with period 0 sort first, then by
                // finishDate from latest, then by name.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "purpose.period<>0, purpose.finishDate DESC, purpose.name COLLATE NOCASE";
                }
            case 802:
                table = "purpose";
                if (joinAll) {
                    if (uri.getQueryParameter("scheduled") != null) {
                        qb.setTables("purpose JOIN currency ON purpose.currencyId = currency.remoteId" +
                                " LEFT JOIN shareTweak ON purpose.owner = shareTweak.remoteId" +
                                " LEFT JOIN task ON purpose.taskId = task.remoteId"
                        );
                        qb.setProjectionMap(PurposeContract.purposeTaskProjectionMap);
                        sortOrder = "purpose.period<>0, nextWorkDate ASC, purpose.name COLLATE NOCASE";
                    } else {
                        qb.setTables("purpose JOIN currency ON purpose.currencyId = currency.remoteId" +
                                " LEFT JOIN shareTweak ON purpose.owner = shareTweak.remoteId"
                        );
                        qb.setProjectionMap(PurposeContract.currencyProjectionMap);
                    }
                } else if (!itemUri) {
                    qb.setTables("purpose JOIN currency ON purpose.currencyId = currency.remoteId");
                    qb.setProjectionMap(PurposeContract.purposeProjectionMap);
                } else {
                    // A single purpose gets three group_concat subqueries that list the names of
                    // its accounts, category groups and categories. A name is linked when its
                    // remoteId appears as a substring of the purpose's stored list. Names owned by
                    // anyone other than 'currentAccount' get the owner's shareTweak alias in
                    // parentheses, or the raw owner when there is no alias.
                    qb.setTables("purpose JOIN currency ON purpose.currencyId = currency.remoteId" +
                            " LEFT JOIN shareTweak ON purpose.owner = shareTweak.remoteId" +
                            " LEFT JOIN (SELECT *, group_concat(CASE WHEN account.owner='currentAccount' THEN account.name ELSE account.name||' ('||" +
                            " (CASE WHEN shareTweak.alias IS NULL THEN account.owner ELSE shareTweak.alias END)||')' END) AS accountsNames FROM purpose" +
                            " LEFT JOIN account ON purpose.accounts LIKE '%'||account.remoteId||'%' LEFT JOIN shareTweak ON account.owner = shareTweak.remoteId" +
                            " GROUP BY purpose._id) AS A ON purpose._id=A._id" +
                            " LEFT JOIN (SELECT *, group_concat(CASE WHEN categoryGroup.owner='currentAccount' THEN categoryGroup.name ELSE categoryGroup.name||' ('||" +
                            " (CASE WHEN shareTweak.alias IS NULL THEN categoryGroup.owner ELSE shareTweak.alias END)||')' END) AS groupsNames FROM purpose" +
                            " LEFT JOIN categoryGroup ON purpose.groups LIKE '%'||categoryGroup.remoteId||'%' LEFT JOIN shareTweak ON categoryGroup.owner = shareTweak.remoteId" +
                            " GROUP BY purpose._id) AS G ON purpose._id=G._id" +
                            " LEFT JOIN (SELECT *, group_concat(CASE WHEN category.owner='currentAccount' THEN category.name ELSE category.name||' ('||" +
                            " (CASE WHEN shareTweak.alias IS NULL THEN category.owner ELSE shareTweak.alias END)||')' END) AS categoriesNames FROM purpose" +
                            " LEFT JOIN category ON purpose.categories LIKE '%'||category.remoteId||'%' LEFT JOIN shareTweak ON category.owner = shareTweak.remoteId" +
                            " GROUP BY purpose._id) AS C ON purpose._id=C._id" +
                            " LEFT JOIN task ON purpose.taskId = task.remoteId");
                    if (uri.getQueryParameter("scheduled") != null)
                        qb.setProjectionMap(PurposeContract.purposeScheduledProjectionMap);
                    else
                        qb.setProjectionMap(PurposeContract.purposeStatusProjectionMap);
                }
                break;
            case 901:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "report.name COLLATE NOCASE";
                }
            case 902:
                table = "report";
                if (joinAll) {
                    qb.setTables("report LEFT JOIN shareTweak ON report.owner = shareTweak.remoteId");
                    qb.setProjectionMap(ReportColumns.joinedProjectionMap);
                } else if (!itemUri) {
                    qb.setTables("report");
                    qb.setProjectionMap(ReportColumns.projectionMap);
                } else {
                    qb.setTables("report LEFT JOIN shareTweak ON report.owner = shareTweak.remoteId");
                    qb.setProjectionMap(ReportColumns.shareTweakProjectionMap);
                }
                break;
            case 1001:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "remoteId";
                }
            case 1002:
                table = "rate";
                qb.setTables("rate");
                qb.setProjectionMap(RateColumns.projectionMap);
                break;
            case 1101:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "sender, type";
                }
            case 1102:
                table = "smsParser";
                qb.setTables("smsParser");
                qb.setProjectionMap(SmsParserColumns.projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unrecognized URI: " + uri);
        }

        // The id clause names the table because joined tables have their own _id. id comes from
        // parseId as a long, so only digits are inserted into the SQL text.
        if (id >= 0) {
            qb.appendWhere("(" + table + "._id=" + id + ")");
            isFirstWhereClause = false;
        }
        // Local callers never see soft-deleted rows; sync callers see them so they can send the
        // deletions. The builder ANDs these appended clauses with the caller's selection.
        if (!syncUpdate) {
            if (!isFirstWhereClause)
                qb.appendWhere(" AND ");
            qb.appendWhere("(" + table + ".deleted IS NULL)");
        }

        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy,
                null, sortOrder);
        assert (getContext() != null);
        // Observers registered on this URI get a re-query signal when a change notification is
        // sent for it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Reads every non-deleted scheduled operation whose task has reportInFuture=1, leaving out
     * type 2. It then drops and recreates temp_operation and fills it with future copies of each
     * active one. The read happens before the transaction; the drop, create and inserts run inside
     * it, so a failure rolls the table back as a whole.
     */
    private static void rebuildTempOperations(SQLiteDatabase db) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setStrict(true);
        qb.setTables("operation" +
                " LEFT JOIN account AS fa ON operation.fromAccountId = fa.remoteId" +
                " LEFT JOIN account AS ta ON operation.toAccountId = ta.remoteId" +
                " LEFT JOIN category ON operation.categoryId = category.remoteId" +
                " LEFT JOIN task ON operation.taskId = task.remoteId");
        qb.setProjectionMap(OperationContract.operationTaskProjectionMap);
        Cursor cursor = qb.query(db, null, "operation.taskId IS NOT NULL AND " +
                        "operation.deleted IS NULL" + " AND " +
                        "task.reportInFuture=1" + " AND " +
                        "operation.type<>2",
                null, null, null, null);
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS temp_operation");
            db.execSQL(OperationContract.tempOperationTableSql);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int workedCount = cursor.getInt(cursor.getColumnIndex("workedCount"));
                        int periodType = cursor.getInt(cursor.getColumnIndex("periodType"));
                        int finishType = cursor.getInt(cursor.getColumnIndex("finishType"));
                        int finishCount = cursor.getInt(cursor.getColumnIndex("finishCount"));
                        Date finishDate = EntityUtils.parseTimestamp(cursor.getString(cursor.getColumnIndex(
                                "taskFinishDate")));
                        Date lastWorked = EntityUtils.parseTimestamp(cursor.getString(cursor.getColumnIndex(
                                "lastWorked")));
                        // TaskScheduler.isActive decides from the period, finish rule, finish data
                        // and run history whether a task still runs; inactive tasks add no rows.
                        if (TaskColumns.TaskScheduler.isActive(periodType, finishType, finishCount, finishDate,
                                workedCount, lastWorked)) {
                            ContentValues values = new ContentValues();
                            values.put("owner", cursor.getString(cursor
                                    .getColumnIndex("owner")));
                            values.put("type", cursor.getInt(cursor.getColumnIndex(
                                    "type")));
                            values.put("fromAccountId", cursor.getString(cursor
                                    .getColumnIndex("fromAccountId")));
                            values.put("toAccountId", cursor.getString(cursor
                                    .getColumnIndex("toAccountId")));
                            values.put("categoryId", cursor.getString(cursor
                                    .getColumnIndex("categoryId")));
                            // Each copy carries taskId "-" instead of the source task's id. The
                            // same ContentValues is reused for every occurrence, and only date
                            // changes between them.
                            values.put("taskId", "-");
                            values.put("sum", cursor.getDouble(cursor.getColumnIndex(
                                    "sum")));
                            values.put("currencyRate", cursor.getDouble(cursor
                                    .getColumnIndex("currencyRate")));
                            values.put("curdirCount", cursor.getDouble(cursor
                                    .getColumnIndex("curdirCount")));
                            // Expansion starts with recurrenceCount 1 from the task's initDate,
                            // offset by the periods it has already run (workedCount).
                            insertRecurringOperations(db, values, 1, EntityUtils.parseTimestamp(cursor.getString(
                                            cursor.getColumnIndex("initDate"))), workedCount, periodType,
                                    cursor.getInt(cursor.getColumnIndex("periodValue")), finishType,
                                    finishCount, finishDate);
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    // Adds future occurrences of a scheduled operation to temp_operation, at most 31 of them
    private static void insertRecurringOperations(SQLiteDatabase db, ContentValues values, int recurrenceCount,
                                                  Date date, int workedCount, int periodType, int periodValue,
                                                  int finishType, int finishCount, Date finishDate) {
        // Each call adds workedCount periods to the same start date, so with workedCount 3 the
        // first row falls three periods after initDate and the next one four. The recursion stops
        // when isRecurrenceDone says so or once recurrenceCount passes 30. Recurrence depth equals
        // the number of rows inserted plus one.
        final Date recurrenceDate = TaskColumns.TaskScheduler.addPeriod(date, workedCount, periodType,
                periodValue).getTime();
        Date operationDate = recurrenceDate;
        if (isRecurrenceDone(recurrenceCount, periodType, finishType, finishCount, finishDate,
                operationDate) || recurrenceCount > 30) {
            return;
        }
        values.put("date", EntityUtils.formatTimestamp(operationDate));
        db.insert("temp_operation", null, values);
        insertRecurringOperations(db, values, recurrenceCount + 1, date, ++workedCount,
                periodType, periodValue, finishType, finishCount, finishDate);
    }

    /**
     * finishType 0 has no end of its own and is capped by periodType: 0 gives one occurrence, 1
     * gives 60, 2 gives 48 and 3 gives 12, while any other period type ends at once. finishType 1
     * stops after finishCount rows, counted from the first row of this expansion. finishType 2
     * stops once the date passes finishDate. Any other finish type ends at once. Example:
     * finishType 1 with finishCount 3 inserts rows for counts 1, 2 and 3. The caller's cap of 30
     * still applies on top.
     */
    private static boolean isRecurrenceDone(int recurrenceCount, int periodType,
                                            int finishType, int finishCount, Date finishDate, Date operationDate) {
        switch (finishType) {
            case 0:
                switch (periodType) {
                    case 0:
                        return recurrenceCount > 1;
                    case 1:
                        return recurrenceCount > 60;
                    case 2:
                        return recurrenceCount > 48;
                    case 3:
                        return recurrenceCount > 12;
                }
                return true;
            case 1:
                return recurrenceCount > finishCount;
            case 2:
                return operationDate.after(finishDate);
        }
        return true;
    }

    /**
     * Counts rows that match where and also have version=0, a non-null dirty and a null sync; any
     * such row makes the result true. A null where leaves only the sync-state condition.
     */
    protected boolean hasUnsyncedRows(String table, String where) {
        return DatabaseUtils.queryNumEntries(getDatabase(), table,
                DatabaseUtils.concatenateWhere(where, "(version=0 AND dirty IS NOT NULL AND sync IS NULL)")) > 0;
    }

    /**
     * Treats values as one operation and moves clearSum on every purpose it counts toward. The
     * signed amount is sum*curdirCount, negative for type 0 and positive otherwise, and
     * immarge=false flips the sign. Example: type 0, sum 50, curdirCount 1 and immarge false gives
     * +50.
     */
    private int applyOperationToPurposes(SQLiteDatabase db, ContentValues values, boolean immarge) {
        int type = values.getAsInteger("type");
        String date = values.getAsString("date");
        double sum = (type == 0 ? -1 : 1) *
                values.getAsDouble("sum") * values.getAsDouble("curdirCount");
        if (!immarge)
            sum *= -1;
        String currencyId = values.getAsString("currencyId");

        // An expense (type 0) counts against its source account, and any other type against its
        // target account.
        String accountId = type == 0 ? values
                .getAsString("fromAccountId") : values
                .getAsString("toAccountId");
        String groupId = values.getAsString("groupId");
        String categoryId = values.getAsString("categoryId");
        // A purpose matches when it has no task and shares the currency. Its accounts, groups,
        // categories and types lists must each contain the operation's value or be empty or null.
        // It must also have period 0, or a startDate to finishDate range that covers the operation
        // date.
        String selection = "taskId IS NULL AND " +
                "currencyId=? AND " + "(" +
                "accounts LIKE ? OR accounts IS NULL " +
                "OR accounts='') AND " + "(" +
                "groups LIKE ? OR groups IS NULL " +
                "OR groups='') AND " + "(" +
                "categories LIKE ? OR categories IS NULL " +
                "OR categories='') AND " + "(" +
                "types LIKE ? OR types IS NULL " +
                "OR types='') AND (period" +
                "=0 OR (startDate<=? AND finishDate>=?))";
        String[] selectionArgs = new String[]{currencyId, "%" + accountId + "%", "%" + groupId +
                "%", "%" + categoryId + "%", "%" + type + "%", date, date};
        int result = 0;
        // Goes through this provider's own query, so the purpose view's filters, such as hiding
        // soft-deleted rows for a local URI, also limit which purposes are adjusted.
        Cursor c = query(PurposeContract.baseUri, null, selection, selectionArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                do {
                    // Only clearSum and a cleared deleted are written for each row.
                    // notifyIfCompletedFromCursor gets the old and new sums so it can tell whether
                    // the change crossed the purpose's goal.
                    double oldSum = c.getDouble(c.getColumnIndex("clearSum"));
                    double newSum = oldSum + sum;
                    cv.put("clearSum", newSum);
                    cv.putNull("deleted");
                    result += updateRecords(db, PurposeContract.baseUri, "purpose", cv, "_id" +
                            "=" + c.getLong(c.getColumnIndex("_id")), null, false);
                    PurposeContract.PurposeHelper.notifyIfCompletedFromCursor(getContext(), c, oldSum, newSum);
                } while (c.moveToNext());
            }
            c.close();
        }
        return result;
    }

    /**
     * Recomputes clearSum from scratch for each purpose matched by the selection, instead of
     * adding an amount, and notifies with the old and new values the same way as
     * applyOperationToPurposes.
     */
    private int recalculatePurposeClearSums(SQLiteDatabase db, String selection,
                                            String[] selectionArgs) {
        int result = 0;
        Cursor c = query(PurposeContract.baseUri, null, selection, selectionArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                do {
                    // The full row is copied into cv so queryClearSum can read the purpose's
                    // filters. cv is then cleared before writing, so the update touches only
                    // clearSum and deleted.
                    EntityUtils.copyCursorToValues(c, cv);
                    double oldSum = c.getDouble(c.getColumnIndex("clearSum"));
                    double newSum = PurposeContract.PurposeHelper.queryClearSum(db, cv);
                    cv.clear();
                    cv.put("clearSum", newSum);
                    cv.putNull("deleted");
                    result += updateRecords(db, PurposeContract.baseUri, "purpose", cv, "_id" +
                            "=" + c.getLong(c.getColumnIndex("_id")), null, false);
                    PurposeContract.PurposeHelper.notifyIfCompletedFromCursor(getContext(), c, oldSum, newSum);
                } while (c.moveToNext());
            }
            c.close();
        }
        return result;
    }
}
