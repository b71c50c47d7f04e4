package com.brarano.finmonitor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.brarano.finmonitor.core.data.FinmonitorProvider;
import com.brarano.finmonitor.transport.Transport;
import com.brarano.finmonitor.transport.Transport.SyncProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.SyncContractMapper;
import unnamed.SyncHelper;

import static com.brarano.finmonitor.ProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules beneath sync: the wire format of each entity and which side wins a conflict. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String table) {
        return Uri.parse("content://com.brarano.finmonitor.provider/" + table);
    }

    private Cursor row(Uri uri, String remoteId) {
        int type = FinmonitorProvider.uriMatcher.match(uri);
        Cursor c = resolver.query(uri, SyncContractMapper.getColumnNames(type),
                uri.getLastPathSegment() + ".remoteId=?", new String[]{remoteId}, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void everyEntityGoesOverTheWireAndBackWithItsValuesAndNulls() throws Exception {
        Object n = null;
        resolver.insert(uri("shareTweak"), values("remoteId", "ann@example.com", "alias", "Ann", "color", 5));
        resolver.insert(uri("currency"), values("remoteId", "usd", "code", "USD", "name", "Dollar", "symbol", "$", "color", 1));
        resolver.insert(uri("account"), values("remoteId", "cash", "name", "Cash", "balance", 10.5, "currencyId", "usd",
                "type", 1, "useDefault", 1, "includeInTotal", 0, "visible", 1, "color", 2, "smsId", n));
        resolver.insert(uri("categoryGroup"), values("remoteId", "food", "name", "Food", "color", 3));
        resolver.insert(uri("category"), values("remoteId", "bread", "name", "Bread", "groupId", "food", "type", 1,
                "useDefault", 0, "color", 4, "icon", 7, "archive", 1, "smsIds", n));
        resolver.insert(uri("task"), values("remoteId", "rent", "type", 1, "initDate", "2026-01-01 00:00:00",
                "periodType", 2, "periodValue", 1, "finishType", 1, "finishCount", 3, "finishDate", "2026-12-01 00:00:00",
                "notifyType", 0, "notifyTime", n, "reportInFuture", 0, "workedCount", 1, "workId", "w1"));
        resolver.insert(uri("operation"), values("remoteId", "lunch", "type", 0, "date", "2026-02-03 12:00:00",
                "fromAccountId", "cash", "toAccountId", n, "categoryId", "bread", "taskId", n, "sum", 3.25,
                "currencyRate", 1.5, "curdirCount", 2.0, "comment", n, "confirmed", 0, "receipt", n));
        resolver.insert(uri("purpose"), values("remoteId", "car", "name", "Car", "currencyId", "usd", "purposeSum", 900.0,
                "clearSum", 0.0, "startDate", "2026-01-01 00:00:00", "finishDate", "2027-01-01 00:00:00", "period", 2,
                "types", "0", "accounts", n, "groups", n, "categories", "bread", "notify", 0, "taskId", n, "color", 6));
        resolver.insert(uri("report"), values("remoteId", "month", "name", "Month", "type", 1, "dimensions", n,
                "sumVisible", 0, "countVisible", 1, "percentVisible", 1, "filters", n, "useDefault", 1, "chartStack", "x"));
        resolver.insert(uri("rate"), values("remoteId", "eur", "name", "EUR", "rate", 1.1, "diff", -0.2));
        resolver.insert(uri("smsParser"), values("remoteId", "bank", "sender", "BANK", "type", 1, "original", "Paid 5",
                "pattern", "Paid (\\d+)"));

        String[] tables = {"shareTweak", "currency", "account", "categoryGroup", "category", "task", "operation",
                "purpose", "report", "rate", "smsParser"};
        for (String table : tables) {
            Uri uri = uri(table);
            ArrayList<SyncProto> sent = SyncHelper.queryPendingSync(uri, "s1");
            assertEquals(table, 1, sent.size());
            SyncProto received = SyncProto.parseFrom(sent.get(0).toByteArray(), SyncHelper.extensionRegistry);
            ContentValues values = SyncContractMapper.toContentValues(FinmonitorProvider.uriMatcher.match(uri), received);
            try (Cursor c = row(uri, received.getId())) {
                for (String column : values.keySet()) {
                    int i = c.getColumnIndex(column);
                    String stored = values.get(column) instanceof Double ? String.valueOf(c.getDouble(i)) : c.getString(i);
                    assertEquals(table + "." + column, stored, values.getAsString(column));
                }
            }
        }
    }

    /** Hands the server's changes of the user's own records to the sync merge and applies the result. */
    private void merge(Uri uri, SyncProto... remote) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (SyncProto proto : remote) {
            proto.writeDelimitedTo(bytes);
        }
        List<ContentProviderOperation> ops = new ArrayList<>();
        List<ContentProviderOperation> deletes = new ArrayList<>();
        SyncHelper.buildMergeOperations(uri, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT), ops, deletes,
                "currentAccount", false);
        ops.addAll(deletes);
        resolver.applyBatch("com.brarano.finmonitor.provider", new ArrayList<>(ops));
    }

    private static SyncProto account(String remoteId, long version, String name, boolean deleted) {
        return SyncProto.newBuilder().setId(remoteId).setVersion(version).setDeleted(deleted)
                .setExtension(Transport.AccountProto.account, Transport.AccountProto.newBuilder().setName(name)
                        .setBalance(0).setCurrencyId("usd").setColor(1).build()).build();
    }

    private String name(String remoteId) {
        try (Cursor c = row(uri("account"), remoteId)) {
            return c.getCount() == 0 ? null : c.getString(c.getColumnIndex("name"));
        }
    }

    @Test
    public void aLocalChangeStandsAgainstAnEchoButTheServersNewerVersionWins() throws Exception {
        resolver.insert(uri("currency"), values("remoteId", "usd", "code", "USD", "name", "Dollar", "symbol", "$", "color", 1));
        merge(uri("account"), account("cash", 1, "Cash", false), account("card", 1, "Card", false));
        assertEquals("Cash", name("cash"));

        // changed on this device, not yet sent
        resolver.update(uri("account"), values("name", "Wallet"), "remoteId=?", new String[]{"cash"});
        merge(uri("account"), account("cash", 1, "Old cash", false));
        assertEquals("Wallet", name("cash"));
        // changed on both sides: the server's newer version wins
        merge(uri("account"), account("cash", 2, "Bank", false));
        assertEquals("Bank", name("cash"));

        // deleted on the server, unchanged here: deleted here too
        merge(uri("account"), account("card", 2, "Card", true));
        assertNull(name("card"));
    }
}
