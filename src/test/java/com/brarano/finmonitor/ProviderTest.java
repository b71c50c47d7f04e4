package com.brarano.finmonitor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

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
import unnamed.TaskColumns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The content provider's public calls, made through a ContentResolver as the app makes them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Takes alternating key and value arguments: an odd count throws on pairs[i + 1], and a
     * non-String key throws ClassCastException. A null value, or any type not listed (a Float,
     * say), is stored as SQL null.
     */
    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof String) values.put(key, (String) value);
            else if (value instanceof Integer) values.put(key, (Integer) value);
            else if (value instanceof Long) values.put(key, (Long) value);
            else if (value instanceof Double) values.put(key, (Double) value);
            else if (value instanceof Boolean) values.put(key, (Boolean) value);
            else values.putNull(key);
        }
        return values;
    }

    /**
     * Today shifted by daysFromNow days: -1 is yesterday and 30 is a month ahead. It is formatted
     * by EntityUtils.formatTimestamp like every date written in these tests.
     */
    private String date(int daysFromNow) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromNow);
        return EntityUtils.formatTimestamp(calendar.getTime());
    }

    /** Inserts the currency USD, an account "Cash" in it with the given balance, a group and a category. */
    private Uri insertAccount(String remoteId, String currency, double balance) {
        // The currency is inserted only when its code is new, so a second account in the same
        // currency reuses it. Accounts refer to the currency by that code through currencyId, and
        // the account's name is its remoteId.
        if (count(CurrencyColumns.CONTENT_URI, "currency.remoteId=?", currency) == 0) {
            resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", currency, "code", currency,
                    "name", currency, "symbol", currency, "color", 1));
        }
        return resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", remoteId, "name", remoteId,
                "balance", balance, "currencyId", currency, "color", 2));
    }

    private void insertCategory() {
        resolver.insert(CategoryGroupColumns.CONTENT_URI, values("remoteId", "food", "name", "Food", "color", 3));
        resolver.insert(CategoryColumns.CONTENT_URI, values("remoteId", "bread", "name", "Bread", "groupId", "food",
                "color", 4, "icon", 5));
    }

    /**
     * Type 2 carries no category; every other type uses "bread", so insertCategory must run first.
     * The pairs in more are applied after the defaults and override them, as with "confirmed"
     * false or another "date".
     */
    private Uri insertOperation(int type, String from, String to, double sum, Object... more) {
        ContentValues values = values("type", type, "date", date(0), "fromAccountId", from, "toAccountId", to,
                "categoryId", type == 2 ? null : "bread", "sum", sum, "curdirCount", 1d, "confirmed", true);
        values.putAll(values(more));
        return resolver.insert(OperationContract.baseUri, values);
    }

    /**
     * Closes the cursor itself; a null cursor from the resolver would throw here.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    private double actualBalance(String accountId) {
        try (Cursor cursor = resolver.query(AccountColumns.CONTENT_URI, null, "account.remoteId=?",
                new String[]{accountId}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getDouble(cursor.getColumnIndexOrThrow("actualBalance"));
        }
    }

    @Test
    public void eachEntityIsInsertedQueriedUpdatedAndDeleted() {
        insertAccount("cash", "USD", 10);
        insertCategory();
        // The two arrays are parallel: rows[i] is inserted at uris[i], so an entity is added to
        // both at the same index. The operation row refers to the account and category inserted
        // above.
        Uri[] uris = {
                ShareTweakColumns.contentUri, RateColumns.contentUri, ReportColumns.contentUri, SmsParserColumns.contentUri,
                TaskColumns.contentUri, PurposeContract.baseUri, OperationContract.baseUri};
        ContentValues[] rows = {
                values("remoteId", "friend@example.com", "alias", "Friend", "color", 1),
                values("remoteId", "EUR", "name", "Euro", "rate", 1.1, "diff", 0.01),
                values("name", "By month", "type", 1),
                values("sender", "BANK", "type", 0, "original", "Paid 5 USD", "pattern", "Paid {sum} USD"),
                values("type", 0, "initDate", date(0), "periodType", 3, "periodValue", 1, "finishType", 0,
                        "finishCount", 0, "finishDate", date(0), "notifyType", 0, "workId", "w1"),
                values("name", "Car", "currencyId", "USD", "purposeSum", 1000d, "startDate", date(0),
                        "finishDate", date(30), "notify", false, "color", 1),
                values("type", 0, "date", date(0), "fromAccountId", "cash", "categoryId", "bread", "sum", 5d)};
        for (int i = 0; i < uris.length; i++) {
            Uri item = resolver.insert(uris[i], rows[i]);
            assertNotNull(uris[i].toString(), item);
            assertEquals(uris[i].toString(), 1, count(item, null));

            // Copying the inserted row and adding a comment; the update must report exactly one
            // changed row.
            ContentValues changed = new ContentValues(rows[i]);
            changed.put("comment", "changed");
            assertEquals(1, resolver.update(item, changed, null, null));

            assertEquals(1, resolver.delete(item, null, null));
            assertEquals(uris[i].toString(), 0, count(item, null));
        }
        // Everything inserted in the loop is gone by now, leaving only the account inserted before
        // it. Its name is "cash" because insertAccount uses the remoteId as the name, and its row
        // carries the joined currency code.
        try (Cursor cursor = resolver.query(AccountColumns.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("cash", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            assertEquals("USD", cursor.getString(cursor.getColumnIndexOrThrow("code")));
        }
    }

    @Test
    public void localChangesAreDirtyAndSyncedRowsAreOnlyMarkedDeleted() {
        Uri local = insertAccount("cash", "USD", 10);
        // The sync_update parameter exposes the sync columns. A row created locally is dirty (1)
        // and owned by "currentAccount".
        try (Cursor cursor = resolver.query(local.buildUpon().appendQueryParameter("sync_update", "1").build(),
                new String[]{"dirty", "owner", "deleted"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
            assertEquals("currentAccount", cursor.getString(1));
        }
        // A row never sent to the server is removed for good.
        resolver.delete(local, null, null);
        // A row with no server version is removed outright, even from the sync view.
        assertEquals(0, count(AccountColumns.CONTENT_URI.buildUpon().appendQueryParameter("sync_update", "1").build(), null));

        // A row the server knows (version > 0) stays, marked deleted and dirty, so the deletion is synced.
        Uri synced = insertAccount("card", "USD", 10);
        // Written through sync_update, version 3 with dirty cleared makes the row look already
        // synced.
        resolver.update(synced.buildUpon().appendQueryParameter("sync_update", "1").build(),
                values("version", 3L, "dirty", null), null, null);
        resolver.delete(synced, null, null);
        // Plain queries hide rows that are only marked deleted; the sync view still returns them.
        assertEquals(0, count(AccountColumns.CONTENT_URI, null));
        try (Cursor cursor = resolver.query(synced.buildUpon().appendQueryParameter("sync_update", "1").build(),
                new String[]{"deleted", "dirty"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
            assertEquals(1, cursor.getInt(1));
        }
    }

    @Test
    public void accountBalancesFollowConfirmedOperations() {
        insertAccount("cash", "USD", 100);
        insertAccount("euro", "EUR", 0);
        insertCategory();
        insertOperation(0, "cash", null, 30);
        insertOperation(1, null, "cash", 20);
        insertOperation(0, "cash", null, 1000, "confirmed", false);
        // 50 USD moved to the euro account at a rate of 0.5
        insertOperation(2, "cash", "euro", 50, "currencyRate", 0.5);

        // cash: 100 - 30 expense + 20 income - 50 transfer = 40. The unconfirmed 1000 does not
        // count. euro: 0 + 50 × 0.5 = 25.
        assertEquals(40, actualBalance("cash"), 1e-9);
        assertEquals(25, actualBalance("euro"), 1e-9);

        // Another expense of 10 brings cash to 30, and deleting it restores 40.
        Uri expense = insertOperation(0, "cash", null, 10);
        assertEquals(30, actualBalance("cash"), 1e-9);
        resolver.delete(expense, null, null);
        assertEquals(40, actualBalance("cash"), 1e-9);
    }

    @Test
    public void purposeSumsFollowOperations() {
        insertAccount("cash", "USD", 0);
        insertCategory();
        insertOperation(0, "cash", null, 30);
        Uri purpose = resolver.insert(PurposeContract.baseUri, values("name", "Food limit", "currencyId", "USD",
                "purposeSum", -100d, "types", "0", "startDate", date(-1), "finishDate", date(1), "period", 0, "notify", true, "color", 1));
        // A negative purposeSum is a spending limit, and expenses count as negative: the existing
        // 30 gives -30.
        assertEquals(-30, clearSum(purpose), 1e-9);

        ContentValues operation = values("type", 0, "date", date(0), "sum", 20d, "curdirCount", 1d, "currencyId", "USD",
                "fromAccountId", "cash", "groupId", "food", "categoryId", "bread");
        // addToClearSum and substractClearSum apply these values to the sums without inserting an
        // operation: -30 - 20 = -50, then back to -30.
        resolver.update(PurposeContract.baseUri.buildUpon().appendQueryParameter("addToClearSum", "1").build(),
                operation, null, null);
        assertEquals(-50, clearSum(purpose), 1e-9);
        resolver.update(PurposeContract.baseUri.buildUpon().appendQueryParameter("substractClearSum", "1").build(),
                operation, null, null);
        assertEquals(-30, clearSum(purpose), 1e-9);

        insertOperation(0, "cash", null, 5);
        // recalcClearSum recomputes from the stored operations only, 30 + 5 = 35 as -35. The 20
        // above was never stored, so it does not reappear.
        resolver.update(PurposeContract.baseUri.buildUpon().appendQueryParameter("recalcClearSum", "1").build(),
                new ContentValues(), null, null);
        assertEquals(-35, clearSum(purpose), 1e-9);
    }

    private double clearSum(Uri purpose) {
        try (Cursor cursor = resolver.query(purpose, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getDouble(cursor.getColumnIndexOrThrow("clearSum"));
        }
    }

    @Test
    public void reportProjectsScheduledOperationsIntoTheFuture() {
        insertAccount("cash", "USD", 0);
        insertCategory();
        insertOperation(0, "cash", null, 7);
        // A monthly expense of 10, repeated 3 times, none done yet
        resolver.insert(TaskColumns.contentUri, values("remoteId", "rent", "type", 0, "initDate", date(1),
                "periodType", 3, "periodValue", 1, "finishType", 1, "finishCount", 3, "finishDate", date(1),
                "notifyType", 0, "workId", "w"));
        insertOperation(0, "cash", null, 10, "taskId", "rent", "date", date(1));

        double sum = 0;
        double scheduledSum = 0;
        try (Cursor cursor = resolver.query(OperationContract.reportUri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                sum += cursor.getDouble(cursor.getColumnIndexOrThrow("sum"));
                scheduledSum += cursor.getDouble(cursor.getColumnIndexOrThrow("scheduledSum"));
            }
        }
        // sum holds only the untied expense of 7, as -7. The 10 tied to the task counts only in
        // scheduledSum: 3 repetitions × -10 = -30.
        assertEquals(-7, sum, 1e-9);
        assertEquals(-30, scheduledSum, 1e-9);
    }

    @Test
    public void canDeleteRefusesRowsStillReferenced() {
        Uri cash = insertAccount("cash", "USD", 0);
        Uri card = insertAccount("card", "USD", 0);
        insertCategory();
        insertOperation(0, "cash", null, 1);
        resolver.insert(PurposeContract.baseUri, values("name", "Card goal", "currencyId", "USD", "purposeSum", 10d,
                "accounts", "'card'", "startDate", date(0), "finishDate", date(1), "notify", false, "color", 1));
        Uri spare = insertAccount("spare", "USD", 0);

        // cash is referenced by an operation, and card by the purpose's accounts list, written as
        // a quoted remoteId. spare is referenced by neither.
        assertFalse(EntityUtils.canDelete(cash));
        assertFalse(EntityUtils.canDelete(card));
        assertTrue(EntityUtils.canDelete(spare));
        // canDelete only answers; the spare row is still there afterwards.
        assertEquals(1, count(ContentUris.withAppendedId(AccountColumns.CONTENT_URI, ContentUris.parseId(spare)), null));
    }

    @Test
    public void resetEmptiesTheDatabase() {
        insertAccount("cash", "USD", 0);
        // The reset removes currencies as well as accounts, and the provider accepts inserts again
        // right after.
        EntityUtils.resetContentProvider();
        assertEquals(0, count(AccountColumns.CONTENT_URI, null));
        assertEquals(0, count(CurrencyColumns.CONTENT_URI, null));
        insertAccount("cash", "USD", 0);
        assertEquals(1, count(AccountColumns.CONTENT_URI, null));
    }
}
