package com.brarano.finmonitor;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.brarano.finmonitor.core.sync.ShareAcceptService;
import com.brarano.finmonitor.transport.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import unnamed.AccountColumns;
import unnamed.CurrencyColumns;
import unnamed.OperationContract;
import unnamed.SyncAdapterService;

import static com.brarano.finmonitor.ProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync with the stand-in server: a user's devices meet there, sync starts on request and push, and users share. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String AUTHORITY = "com.brarano.finmonitor.provider";
    private static final Account ANN = new Account("ann@example.com", "com.google");
    private static final Account BOB = new Account("bob@example.com", "com.google");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startServer();
    }

    @After
    public void stopServer() {
        AppLauncher.stopServer(server);
    }

    private void addDollar() {
        resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", "USD", "code", "USD", "name", "Dollar", "symbol", "$", "color", 1));
    }

    /** Ann's currency, cash and card accounts and a lunch paid in cash, on this device. */
    private void addAnnsData() {
        addDollar();
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "cash", "name", "Cash", "balance", 10d, "currencyId", "USD", "color", 2));
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "card", "name", "Card", "balance", 0d, "currencyId", "USD", "color", 3));
        resolver.insert(OperationContract.baseUri, values("remoteId", "lunch", "type", 0, "date", "2026-02-03 12:00:00",
                "fromAccountId", "cash", "sum", 4d, "curdirCount", 1d, "currencyRate", -1d, "confirmed", 1, "comment", "Lunch"));
    }

    private List<String> column(Uri uri, String name) {
        List<String> result = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, AccountColumns.CONTENT_URI.equals(uri) ? "name" : null)) {
            while (c.moveToNext()) {
                result.add(c.getString(c.getColumnIndex(name)));
            }
        }
        return result;
    }

    private Transport.SyncProto onServer(Account user, String table, String id) {
        for (Transport.SyncProto proto : server.records(user.name, table)) {
            if (proto.getId().equals(id)) {
                return proto;
            }
        }
        return null;
    }

    @Test
    public void recordsCreatedChangedAndDeletedOnOneDeviceComeDownToAnother() throws Exception {
        AppLauncher.logIn(ANN);
        addAnnsData();
        AppLauncher.runSync(ANN);
        assertEquals("Cash", onServer(ANN, "account", "cash").getExtension(Transport.AccountProto.account).getName());
        assertEquals("Lunch", onServer(ANN, "operation", "lunch").getExtension(Transport.OperationProto.operation).getComment());

        resolver.update(AccountColumns.CONTENT_URI, values("name", "Wallet"), "remoteId='cash'", null);
        resolver.delete(AccountColumns.CONTENT_URI, "remoteId='card'", null);
        AppLauncher.runSync(ANN);
        assertEquals("Wallet", onServer(ANN, "account", "cash").getExtension(Transport.AccountProto.account).getName());
        assertTrue(onServer(ANN, "account", "card").getDeleted());

        // another device of Ann's starts empty and downloads what the server holds
        PushTest.push("resetClientData");
        assertEquals(Collections.emptyList(), column(AccountColumns.CONTENT_URI, "name"));
        AppLauncher.runSync(ANN);
        assertEquals(Collections.singletonList("Wallet"), column(AccountColumns.CONTENT_URI, "name"));
        assertEquals(Collections.singletonList("Lunch"), column(OperationContract.baseUri, "comment"));
    }

    /** Another device of Ann's renames her currency on the server. */
    private long renameOnOtherDevice(String name) {
        Transport.SyncProto usd = onServer(ANN, "currency", "USD");
        Transport.CurrencyProto currency = usd.getExtension(Transport.CurrencyProto.currency).toBuilder().setName(name).build();
        return server.sendFromOtherDevice(ANN.name, "currency", usd.toBuilder().setExtension(Transport.CurrencyProto.currency, currency).build());
    }

    @Test
    public void syncOnRequestPeriodicallyAndOnPushBringsDownOtherDevicesChanges() throws Exception {
        addDollar();
        Activity main = AppLauncher.logIn(ANN);

        renameOnOtherDevice("US dollar");
        SettingsTest.click(main, R.string.pref_data_sync);
        int requests = shadowOf(resolver).getStatus(ANN, AUTHORITY).syncRequests;
        SettingsTest.click(main, R.string.pref_sync_now);
        assertEquals(requests + 1, shadowOf(resolver).getStatus(ANN, AUTHORITY).syncRequests);
        AppLauncher.runSync(ANN);
        assertEquals(Collections.singletonList("US dollar"), column(CurrencyColumns.CONTENT_URI, "name"));

        long changed = renameOnOtherDevice("Greenback");
        PushTest.push("gcmSync", "syncEmail", ANN.name, "syncTime", String.valueOf(changed));
        AppLauncher.runSync(ANN);
        assertEquals(Collections.singletonList("Greenback"), column(CurrencyColumns.CONTENT_URI, "name"));

        // the periodic sync set up at login runs the same adapter
        assertEquals(1, ContentResolver.getPeriodicSyncs(ANN, AUTHORITY).size());
        renameOnOtherDevice("Buck");
        AppLauncher.runSync(ANN);
        assertEquals(Collections.singletonList("Buck"), column(CurrencyColumns.CONTENT_URI, "name"));
    }

    @Test
    public void aRecordChangedOnBothDevicesEndsAsTheServersNewerCopyAndASyncWithin5sIsSkipped() throws Exception {
        addDollar();
        AppLauncher.logIn(ANN);
        renameOnOtherDevice("US dollar");
        resolver.update(CurrencyColumns.CONTENT_URI, values("name", "My dollar"), "remoteId='USD'", null);
        AppLauncher.runSync(ANN);
        assertEquals(Collections.singletonList("US dollar"), column(CurrencyColumns.CONTENT_URI, "name"));
        assertEquals("US dollar", onServer(ANN, "currency", "USD").getExtension(Transport.CurrencyProto.currency).getName());

        renameOnOtherDevice("Buck");
        new SyncAdapterService(app, true, false).onPerformSync(ANN, new Bundle(), AUTHORITY, null, new SyncResult());
        assertEquals(Collections.singletonList("US dollar"), column(CurrencyColumns.CONTENT_URI, "name"));
    }

    @Test
    public void aUserWhoseFullVersionLapsedHasSyncTurnedOff() throws Exception {
        AppLauncher.logIn(ANN);
        InAppBillingService.setPurchased(null);
        FinmonitorApp.instance.removeStoredObject(unnamed.AccountSyncTask.TAG); // the app starts anew
        addDollar();
        AppLauncher.runSync(ANN);
        assertEquals(0, ContentResolver.getIsSyncable(ANN, AUTHORITY));
        assertEquals(false, ContentResolver.getSyncAutomatically(ANN, AUTHORITY));
        assertTrue(ContentResolver.getPeriodicSyncs(ANN, AUTHORITY).isEmpty());
        assertEquals(0, server.records(ANN.name, "currency").size());
    }

    /** Answers the share invitation on the notification: the action's service runs. */
    private void answerInvitation(int action) {
        Notification invitation = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ANN.name.hashCode());
        Intent answer = shadowOf(invitation.actions[action].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(ShareAcceptService.class, answer).create().handleIntent();
    }

    @Test
    public void aUserWhoAcceptsAnInvitationSeesTheSharedAccountsOperationsUntilTheShareEnds() throws Exception {
        Activity main = AppLauncher.logIn(ANN);
        addAnnsData();
        AppLauncher.runSync(ANN);
        SettingsTest.click(main, R.string.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTest.await(main::isFinishing);
        shadowOf(main).getNextStartedActivity(); // the start screen after logout
        AppLauncher.logIn(BOB);

        server.share(ANN.name, BOB.name, true);
        PushTest.push("setupShareTo", "fromUser", ANN.name);
        answerInvitation(1);
        AppLauncher.runSync(BOB);
        assertEquals(Collections.emptyList(), column(OperationContract.baseUri, "comment"));

        PushTest.push("setupShareTo", "fromUser", ANN.name);
        answerInvitation(0);
        AppLauncher.runSync(BOB);
        assertEquals(Arrays.asList("Card", "Cash"), column(AccountColumns.CONTENT_URI, "name"));
        assertEquals(Collections.singletonList("Lunch"), column(OperationContract.baseUri, "comment"));
        assertEquals(Collections.singletonList(ANN.name), column(OperationContract.baseUri, "owner"));

        server.share(ANN.name, BOB.name, false);
        PushTest.push("setupShareTo", "fromUser", ANN.name, "isRemove", "true", "needSync", "true");
        AppLauncher.runSync(BOB);
        assertEquals(Collections.emptyList(), column(AccountColumns.CONTENT_URI, "name"));
        assertEquals(Collections.emptyList(), column(OperationContract.baseUri, "comment"));
    }
}
