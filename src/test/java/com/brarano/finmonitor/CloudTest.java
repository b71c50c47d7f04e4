package com.brarano.finmonitor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.brarano.finmonitor.activity.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import backend.BackendServer;
import unnamed.CurrencyColumns;
import unnamed.DeviceSession;
import unnamed.RateColumns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud account from Settings against the stand-in server: log in, log out, account removed, clear server data, rates. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static final String AUTHORITY = "com.brarano.finmonitor.provider";
    static final Account ACCOUNT = new Account("ann@example.com", "com.google");

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startServer();
    }

    @After
    public void stopServer() {
        AppLauncher.stopServer(server);
    }

    @Test
    public void loginRegistersTheUserAndDeviceShowsTheAccountAndSetsUpPeriodicSync() throws Exception {
        Activity main = logIn();

        assertEquals(ACCOUNT.name, SettingsTest.find(main, R.string.logout).getSummary());
        assertEquals(Collections.singleton(DeviceSession.getId()), server.devices(ACCOUNT.name));
        assertEquals(1, ContentResolver.getIsSyncable(ACCOUNT, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, AUTHORITY));
        assertEquals(12 * 60 * 60L, ContentResolver.getPeriodicSyncs(ACCOUNT, AUTHORITY).get(0).period);
        // the login's sync brought the local currency to the server
        assertEquals("USD", server.records(ACCOUNT.name, "currency").get(0).getId());
    }

    @Test
    public void logoutWipesLocalDataTurnsSyncOffAndUnregistersTheDevice() throws Exception {
        Activity main = logIn();
        SettingsTest.click(main, R.string.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTest.await(main::isFinishing);

        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(FinmonitorApp.instance.isLoggedIn());
        assertEquals(0, count(CurrencyColumns.CONTENT_URI));
        assertLoggedOutOfSync();
        assertEquals(Collections.emptySet(), server.devices(ACCOUNT.name));
    }

    @Test
    public void removingTheAccountFromTheDeviceLogsOut() throws Exception {
        logIn();
        AccountManager.get(app).removeAccountExplicitly(ACCOUNT);
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        AppLauncher.runStartedServices();

        assertFalse(FinmonitorApp.instance.isLoggedIn());
        assertEquals(0, count(CurrencyColumns.CONTENT_URI));
        assertLoggedOutOfSync();
    }

    @Test
    public void clearServerDataRemovesTheUsersRecordsOnTheServer() throws Exception {
        Activity main = logIn();
        SettingsTest.click(main, R.string.pref_clear_data);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTest.await(() -> main.getString(R.string.clear_data_complete).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, server.records(ACCOUNT.name, "currency").size());
        assertEquals(1, count(CurrencyColumns.CONTENT_URI));
    }

    @Test
    public void ratesRefreshNeedsTheFullVersionThenShowsTheServersRates() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(ACCOUNT);
        SettingsTest.prefs().edit().putString("accountName", ACCOUNT.name).apply();
        PremiumTest.installBillingService();
        Activity free = AppLauncher.openFromDrawer(R.string.currency_rate);
        String required = free.getString(R.string.required_full_version);
        SettingsTest.await(() -> AppLauncher.visibleTexts(free.getWindow().getDecorView()).contains(required));
        assertEquals(0, count(RateColumns.contentUri));

        InAppBillingService.setPurchased("fullversion");
        Activity paid = AppLauncher.openFromDrawer(R.string.currency_rate);
        SettingsTest.await(() -> AppLauncher.visibleTexts(paid.getWindow().getDecorView()).contains("EUR - Euro"));
        assertEquals(6, count(RateColumns.contentUri));
        try (Cursor cursor = app.getContentResolver().query(RateColumns.contentUri, null, "remoteId='JPY'", null, null)) {
            cursor.moveToFirst();
            assertEquals(151.42, cursor.getDouble(cursor.getColumnIndex("rate")), 1e-9);
        }
    }

    @Test
    public void unreachableServerOrBlockedUserLogsNothingIn() throws Exception {
        SettingsTest.prefs().edit().putString("apiRootUrl", "http://127.0.0.1:1/").apply();
        logIn();
        assertNull(server.devices(ACCOUNT.name));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification error = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.sync_error_message), error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a blocked user is told so at login: the app does not even try to sync
        SettingsTest.prefs().edit().remove("apiRootUrl").remove("lastLocalSync").apply();
        notifications.cancelAll();
        server.block(ACCOUNT.name);
        AppLauncher.runSync(ACCOUNT);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, server.records(ACCOUNT.name, "currency").size());
    }

    /** A paid user with a currency logs in. */
    Activity logIn() throws Exception {
        app.getContentResolver().insert(CurrencyColumns.CONTENT_URI, ProviderTest.values("remoteId", "USD", "code", "USD",
                "name", "Dollar", "symbol", "$", "color", 1));
        return AppLauncher.logIn(ACCOUNT);
    }

    private void assertLoggedOutOfSync() {
        assertEquals(0, ContentResolver.getIsSyncable(ACCOUNT, AUTHORITY));
        assertFalse(ContentResolver.getSyncAutomatically(ACCOUNT, AUTHORITY));
        assertTrue(ContentResolver.getPeriodicSyncs(ACCOUNT, AUTHORITY).isEmpty());
    }

    private int count(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
