/*
 * Base content provider that maps URIs under one authority to SQLite tables, reports their MIME
 * types, and gives subclasses shared insert, update and delete helpers. Each helper takes the
 * writable database from getDatabase() and a table name, stamps local (non-sync) changes with
 * ownership or dirty markers, then notifies observers of the changed URI and, depending on table
 * and whether the write comes from sync, of related content URIs. applyBatch runs a whole batch
 * inside one transaction, and call() answers two queries: whether a table has dirty rows, and
 * whether one row can be deleted. Match codes come in pairs, an odd code for a collection and an
 * even code for a single item, which isItemUri relies on.
 */
package com.brarano.finmonitor.core.data.base;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

import unnamed.AccountColumns;
import unnamed.CategoryColumns;
import unnamed.CategoryGroupColumns;
import unnamed.CurrencyColumns;
import unnamed.DatabaseHelper;
import unnamed.OperationContract;
import unnamed.PurposeContract;
import unnamed.ReceiptImageUtils;
import unnamed.SmsConstants;
import unnamed.SyncColumns;

public abstract class BaseFinmonitorProvider extends ContentProvider {

    /**
     * Volatile because resetDatabase swaps in a new helper through onCreate while other threads
     * may be reading this field.
     */
    private volatile DatabaseHelper dbHelper;

    /**
     * Set in onCreate from the context's alarm service; not used in the base class and left for
     * subclasses.
     */
    protected AlarmManager alarmManager;

    /**
     * Shared by getType and call, and public so subclasses can dispatch on the same codes;
     * collection paths use codes ending in 01 and "/#" item paths use the next code, ending in 02.
     */
    public static final UriMatcher uriMatcher;

    static {
        // NO_MATCH makes unregistered URIs match as -1, which falls to the default branch of
        // getType and call and throws there.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "currency", 201);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "currency/#", 202);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "account", 301);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "account/#", 302);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "categoryGroup", 401);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "categoryGroup/#", 402);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "category", 501);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "category/#", 502);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "task", 601);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "task/#", 602);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "operation", 701);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "operation/#", 702);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "purpose", 801);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "purpose/#", 802);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "shareTweak", 101);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "shareTweak/#", 102);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "report", 901);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "report/#", 902);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "rate", 1001);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "rate/#", 1002);

        uriMatcher.addURI("com.brarano.finmonitor.provider", "smsParser", 1101);
        uriMatcher.addURI("com.brarano.finmonitor.provider", "smsParser/#", 1102);
    }

    @Override
    public final boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        assert getContext() != null;
        alarmManager = (AlarmManager) getContext().getSystemService(Service.ALARM_SERVICE);
        // dbHelper was just assigned a new object, so this returns true whenever the constructor
        // returns normally.
        return dbHelper != null;
    }

    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        // Bulk inserts are rejected outright; multi-row writes must go through applyBatch instead.
        throw new IllegalStateException("Method not supported");
    }

    @Override
    public final String getType(Uri uri) {

        // Each registered path maps to a "dir" type for the collection code and an "item" type for
        // the "/#" code; for example operation/42 matches 702 and gets the item type.
        switch (uriMatcher.match(uri)) {

            case 101:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.shareTweak";
            case 102:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.shareTweak";

            case 201:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.currency";
            case 202:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.currency";

            case 301:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.account";
            case 302:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.account";

            case 401:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.categoryGroup";
            case 402:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.categoryGroup";

            case 501:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.category";
            case 502:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.category";

            case 601:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.task";
            case 602:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.task";

            case 701:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.operation";
            case 702:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.operation";

            case 801:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.purpose";
            case 802:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.purpose";

            case 901:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.report";
            case 902:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.report";

            case 1001:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.rate";
            case 1002:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.rate";

            case 1101:
                return "vnd.android.cursor.dir/vnd.com.brarano.finmonitor.provider.smsParser";
            case 1102:
                return "vnd.android.cursor.item/vnd.com.brarano.finmonitor.provider.smsParser";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Closes the current helper, deletes the database file, and reruns onCreate so a fresh helper
     * and alarm manager reference replace the old ones.
     */
    public final void resetDatabase() {
        dbHelper.close();
        assert getContext() != null;
        getContext().deleteDatabase("finmonitor.db");
        onCreate();
    }

    protected final SQLiteDatabase getDatabase() {
        return dbHelper.getWritableDatabase();
    }

    protected final Uri insertRecord(SQLiteDatabase db, Uri uri, String tableName, ContentValues values, boolean isSync, int conflictAlgorithm) {
        long rowId;
        Uri newUri = null;

        if (!isSync) {
            values.put("owner", "currentAccount");
            if ("operation".equals(tableName)) {
                ReceiptImageUtils.saveReceipt(getContext(), values);
            }
        }
        rowId = insertRow(db, tableName, values, conflictAlgorithm);
        if (rowId >= 0) {
            assert getContext() != null;
            ContentResolver res = getContext().getContentResolver();
            // The third argument, syncToNetwork, is true only for local changes, so writes coming
            // from sync do not ask for another upload.
            res.notifyChange(uri, null, !isSync);
            newUri = ContentUris.withAppendedId(uri, rowId);
            if (!isSync) {
                // Local operation inserts also notify account observers; local and sync smsParser
                // inserts both go through notifySmsChange.
                switch (tableName) {
                    case "operation":
                        res.notifyChange(AccountColumns.CONTENT_URI, null, false);
                        break;
                    case "smsParser":
                        notifySmsChange(res);
                        break;
                }
            } else {
                switch (tableName) {
                    case "smsParser":
                        notifySmsChange(res);
                        break;
                }
            }
        }
        return newUri;
    }

    /**
     * Returns -1 without touching the database when values are empty. Any row missing remoteId
     * gets a random UUID string, so every inserted row carries a remoteId; canDelete in call()
     * looks these ids up in the purpose table. An SQLException is swallowed and -1 is returned,
     * the same value insertWithOnConflict gives on failure.
     */
    protected final long insertRow(SQLiteDatabase db, String tableName, ContentValues values, int conflictAlgorithm) {
        long rowId = -1;
        if (values.size() == 0) {
            return rowId;
        }
        if (null == values.getAsString("remoteId")) {
            values.put("remoteId", UUID.randomUUID().toString());
        }
        try {
            rowId = db.insertWithOnConflict(tableName, null, values, conflictAlgorithm);
        } catch (SQLException ignored) {
        }
        return rowId;
    }

    /**
     * Returns the number of rows changed, or 0 without touching the database when values are
     * empty. Local updates put SyncColumns.DIRTY_DEFAULT into the dirty column, which the
     * hasDirtyRecords check in call() later counts with "dirty IS NOT NULL"; local operation
     * updates also pass through ReceiptImageUtils.saveReceipt.
     */
    protected final int updateRecords(SQLiteDatabase db, Uri uri, String tableName, ContentValues values, String whereClause,
                                      String[] selectionArgs, boolean isSync) {
        if (values.size() == 0) {
            return 0;
        }
        if (!isSync) {
            values.put("dirty", SyncColumns.DIRTY_DEFAULT);
            if ("operation".equals(tableName)) {
                ReceiptImageUtils.saveReceipt(getContext(), values);
            }
        }
        int count = db.update(tableName, values, whereClause, selectionArgs);
        // No notifications go out when the URI carries both sync_update and sync_start_step, even
        // though rows were changed.
        if (count > 0 && !isSyncStart(uri)) {
            assert getContext() != null;
            ContentResolver res = getContext().getContentResolver();
            res.notifyChange(uri, null, !isSync);
            // Sync updates notify dependent lists: a shareTweak change refreshes currencies,
            // accounts, categories, groups, operations and purposes, while a currency change
            // refreshes accounts and operations.
            if (isSync) {
                switch (tableName) {
                    case "currency":
                        res.notifyChange(AccountColumns.CONTENT_URI, null, false);
                        res.notifyChange(OperationContract.baseUri, null, false);
                        break;
                    case "account":
                    case "category":
                        res.notifyChange(OperationContract.baseUri, null, false);
                        break;
                    case "categoryGroup":
                        res.notifyChange(CategoryColumns.CONTENT_URI, null, false);
                        break;
                    case "shareTweak":
                        res.notifyChange(CurrencyColumns.CONTENT_URI, null, false);
                        res.notifyChange(AccountColumns.CONTENT_URI, null, false);
                        res.notifyChange(CategoryColumns.CONTENT_URI, null, false);
                        res.notifyChange(CategoryGroupColumns.CONTENT_URI, null, false);
                        res.notifyChange(OperationContract.baseUri, null, false);
                        res.notifyChange(PurposeContract.baseUri, null, false);
                        break;
                    case "report":
                        res.notifyChange(OperationContract.baseUri, null, false);
                        break;
                    case "smsParser":
                        notifySmsChange(res);
                        break;
                }
            } else {
                // Local updates notify fewer dependents: category groups refresh categories and
                // operations refresh accounts.
                switch (tableName) {
                    case "categoryGroup":
                        res.notifyChange(CategoryColumns.CONTENT_URI, null, false);
                        break;
                    case "operation":
                        res.notifyChange(AccountColumns.CONTENT_URI, null, false);
                        break;
                    case "smsParser":
                        notifySmsChange(res);
                        break;
                }
            }
        }
        return count;
    }

    /**
     * Unlike insert and update there is no empty-input guard; a null whereClause deletes every row
     * of the table. Notifications follow the same sync and local split, and go out only when at
     * least one row was removed.
     */
    protected final int deleteRecords(SQLiteDatabase db, Uri uri, String tableName, String whereClause,
                                      String[] selectionArgs, boolean isSync) {
        int count = db.delete(tableName, whereClause, selectionArgs);
        if (count > 0) {
            assert getContext() != null;
            ContentResolver res = getContext().getContentResolver();
            res.notifyChange(uri, null, !isSync);
            if (isSync) {
                switch (tableName) {
                    case "shareTweak":
                        res.notifyChange(CurrencyColumns.CONTENT_URI, null, false);
                        res.notifyChange(AccountColumns.CONTENT_URI, null, false);
                        res.notifyChange(CategoryColumns.CONTENT_URI, null, false);
                        res.notifyChange(CategoryGroupColumns.CONTENT_URI, null, false);
                        res.notifyChange(OperationContract.baseUri, null, false);
                        res.notifyChange(PurposeContract.baseUri, null, false);
                        break;
                    case "report":
                        res.notifyChange(OperationContract.baseUri, null, false);
                        break;
                    case "smsParser":
                        notifySmsChange(res);
                        break;
                }
            } else {
                switch (tableName) {
                    case "operation":
                        res.notifyChange(AccountColumns.CONTENT_URI, null, false);
                        break;
                    case "smsParser":
                        notifySmsChange(res);
                        break;
                }
            }
        }
        return count;
    }

    /**
     * Notifies the SMS inbox URI only when a context exists and either the calling process or this
     * one holds READ_SMS; otherwise the notice is skipped silently.
     */
    private void notifySmsChange(ContentResolver res) {
        Context context = getContext();
        if (context != null &&
                context.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            res.notifyChange(SmsConstants.smsInboxUri, null, false);
        }
    }

    /**
     * Runs the whole batch inside one database transaction; any exception from an operation is
     * wrapped in OperationApplicationException, and endTransaction in finally rolls back because
     * setTransactionSuccessful was not reached. An empty list opens no database and starts no
     * transaction.
     */
    @Override
    public final ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] cprs = null;
        if (!operations.isEmpty()) {
            SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                cprs = super.applyBatch(operations);
                // yieldIfContendedSafely may commit the work so far and start a new transaction if
                // another thread is waiting for the database.
                database.yieldIfContendedSafely();
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                throw new OperationApplicationException(ex);
            } finally {
                database.endTransaction();
            }
        }
        assert cprs != null;
        return cprs;
    }

    /**
     * Reads the target URI from the "contractUri" extra and maps its match code to a table; rate
     * URIs are registered in the matcher but have no branch here, so they throw. For account,
     * categoryGroup and category, reference names the purpose column that lists the remoteIds of
     * rows that purposes point at.
     */
    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        String tableName;
        int uriType;
        String reference = null;
        Uri uri = extras.getParcelable("contractUri");
        if (uri == null) {
            throw new IllegalArgumentException("URI can not be null");
        }
        Bundle bundle = new Bundle();
        uriType = uriMatcher.match(uri);
        switch (uriType) {
            case 101:
            case 102:
                tableName = "shareTweak";
                break;
            case 201:
            case 202:
                tableName = "currency";
                break;
            case 301:
            case 302:
                tableName = "account";
                reference = "accounts";
                break;
            case 401:
            case 402:
                tableName = "categoryGroup";
                reference = "groups";
                break;
            case 501:
            case 502:
                tableName = "category";
                reference = "categories";
                break;
            case 601:
            case 602:
                tableName = "task";
                break;
            case 701:
            case 702:
                tableName = "operation";
                break;
            case 801:
            case 802:
                tableName = "purpose";
                break;
            case 901:
            case 902:
                tableName = "report";
                break;
            case 1101:
            case 1102:
                tableName = "smsParser";
                break;
            default:
                throw new IllegalArgumentException("Unrecognized URI: " + uri);
        }
        // hasDirtyRecords returns null when no row in the table has a non-null dirty value, and an
        // empty bundle otherwise; any other method name falls through and returns the empty
        // bundle.
        switch (method) {
            case "hasDirtyRecords":
                SQLiteDatabase database = getDatabase();
                long count = DatabaseUtils.queryNumEntries(database, tableName, "dirty IS NOT NULL");
                if (count == 0) {
                    bundle = null;
                }
                break;
            // canDelete works only on item URIs, whose even match codes isItemUri checks, and
            // stores its boolean under the method name.
            case "canDelete":
                if (!isItemUri(uriType)) {
                    throw new IllegalArgumentException("Unrecognized URI: " + uri);
                }
                String whereClause = whereIdClause(uri, null);
                database = getDatabase();
                // For example, for account/7 this counts purpose rows whose accounts column
                // contains account 7's remoteId as a substring; any match answers false without
                // trying the delete.
                if (!TextUtils.isEmpty(reference) &&
                        DatabaseUtils.queryNumEntries(database, "purpose",
                                reference + " LIKE '%'||(SELECT remoteId FROM " + tableName +
                                        " WHERE _id=" + uri.getLastPathSegment() + ")||'%'") > 0) {
                    bundle.putBoolean(method, false);
                } else {
                    // The trial delete is rolled back, so no row is removed; only whether the
                    // delete raises an exception decides the answer.
                    boolean canDelete = deleteRowsSafely(database, tableName, whereClause, null);
                    bundle.putBoolean(method, canDelete);
                }
                break;
        }
        return bundle;
    }

    // Trial delete: the transaction is never marked successful, so it is always rolled back.
    private static boolean deleteRowsSafely(SQLiteDatabase database, String tableName, String whereClause, String[] selectionArgs) {
        // Refused inside an open transaction because rolling back a nested transaction would also
        // mark the enclosing one as failed.
        if (database.inTransaction()) {
            throw new IllegalStateException("Can not be called in transaction!");
        }
        boolean canDelete = true;
        database.beginTransaction();
        try {
            database.delete(tableName, whereClause, selectionArgs);
        } catch (Exception ex) {
            canDelete = false;
        } finally {
            database.endTransaction();
        }
        return canDelete;
    }

    /**
     * ContentUris.parseId reads the last path segment as a number; for account/5 with selection
     * "name=?" the result is "(_id=5) AND (name=?)", and with a null selection it is just "_id=5".
     */
    protected static String whereIdClause(Uri uri, String selection) {
        return DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection);
    }

    /**
     * Only the presence of the sync_update parameter matters, not its value.
     */
    protected static boolean isSyncUpdate(Uri uri) {
        return uri.getQueryParameter("sync_update") != null;
    }

    /**
     * True only when both sync_update and sync_start_step are present; updateRecords uses it to
     * suppress notifications.
     */
    protected static boolean isSyncStart(Uri uri) {
        return isSyncUpdate(uri) && uri.getQueryParameter("sync_start_step") != null;
    }

    /**
     * Works because every item code registered above is even and every collection code odd; for
     * example 702 % 2 == 0 marks operation/# as an item, while 701 is a collection.
     */
    protected static boolean isItemUri(int uriType) {
        return (uriType % 2 == 0);
    }

}
