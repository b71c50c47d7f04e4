package com.brarano.finmonitor;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import backend.BackendServer;

import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.activity.StartActivity;
import com.brarano.finmonitor.activity.pincode.CheckPinCodeActivity;
import com.brarano.finmonitor.core.fcm.FcmMessageService;
import com.brarano.finmonitor.core.sync.ShareAcceptService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;

import unnamed.AccountColumns;
import unnamed.PasscodePrefs;
import unnamed.SyncEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages from the server, as the messaging service receives them, and what each type does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ME = "me@example.com";
    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers a push of the type with the data pairs to the app's messaging service and waits until it is handled. */
    static void push(String type, String... data) throws InterruptedException {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("collapse_key", type);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        FcmMessageService service = Robolectric.buildService(FcmMessageService.class, intent).create().startCommand(0, 1).get();
        SettingsTest.await(() -> shadowOf(service).isStoppedBySelf());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The user is signed in to the cloud account (the login itself needs the server). */
    private void signIn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accountName", ME).apply();
    }

    private static int syncRequests() {
        return ShadowContentResolver.getStatus(new Account(ME, "com.google"), "com.brarano.finmonitor.provider", true).syncRequests;
    }

    @Test
    public void messageIsShownToTheUserTypeItTargets() throws Exception {
        push("message", "userType", "premium", "title", "Pro", "body", "For premium users");
        push("message", "userType", "free", "title", "Hello", "body", "For free users", "fb_push_payload", "{}");
        assertEquals(1, notifications().size());
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("For free users", text(shown));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("{}", open.getStringExtra("fb_push_payload"));
    }

    @Test
    public void cardIsShownToTheUserTypeItTargets() throws Exception {
        // a premium user: one who logged in with the full version
        BackendServer server = AppLauncher.startServer();
        try {
            AppLauncher.logIn(new Account(ME, "com.google"));
        } finally {
            AppLauncher.stopServer(server);
        }
        String card = "{\"alert\":{\"title\":\"News\",\"body\":\"Read this\"},\"url\":\"https://example.com/news\"}";
        push("card", "userType", "free", "fb_push_card", card.replace("Read this", "Buy the full version"));
        push("card", "userType", "premium", "fb_push_card", card);
        assertEquals(1, notifications().size());
        Notification shown = notifications().getNotification("fb_notification_tag", card.hashCode());
        assertEquals("Read this", text(shown));
        Intent page = shadowOf(shown.contentIntent).getSavedIntent().getParcelableExtra("notification_push_payload_intent");
        assertEquals("https://example.com/news", page.getDataString());
    }

    @Test
    public void setupPasscodeSetsAndClearsTheAppPasscode() throws Exception {
        push("setupPasscode", "type", "0", "passcode", "1234");
        assertEquals(CheckPinCodeActivity.class, AppLauncher.start().getClass());
        assertEquals("1234", PasscodePrefs.getPincode());
        push("setupPasscode");
        assertEquals(MainActivity.class, AppLauncher.start().getClass());
    }

    @Test
    public void setupShareToPostsTheInvitationUntilItIsWithdrawn() throws Exception {
        String from = "ann@example.com";
        push("setupShareTo", "fromUser", from);
        Notification invitation = notifications().getNotification(from.hashCode());
        assertEquals(app.getString(R.string.share_notification, from), text(invitation));
        assertEquals(2, invitation.actions.length);
        boolean[] accept = {true, false};
        String[] titles = {app.getString(R.string.accept), app.getString(R.string.decline)};
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], invitation.actions[i].title.toString());
            Intent answer = shadowOf(invitation.actions[i].actionIntent).getSavedIntent();
            assertEquals(ShareAcceptService.class.getName(), answer.getComponent().getClassName());
            assertEquals(from, answer.getStringExtra("FROM_USER"));
            assertEquals(accept[i], answer.getBooleanExtra("ACCEPT", !accept[i]));
        }
        push("setupShareTo", "fromUser", from, "isRemove", "true");
        assertNull(notifications().getNotification(from.hashCode()));
    }

    @Test
    public void shareWithMeAcceptStartsASync() throws Exception {
        signIn();
        push("shareWithMeAccept", "fromUser", "ann@example.com");
        assertEquals(1, syncRequests());
    }

    @Test
    public void gcmSyncStartsASyncWhenTheServerHasNewerData() throws Exception {
        signIn();
        SyncEngine.getSyncTimePreferences().edit().putLong("last_sync_time_" + ME, 500L).apply();
        push("gcmSync", "syncEmail", ME, "syncTime", "500");
        assertEquals(0, syncRequests());
        push("gcmSync", "syncEmail", ME, "syncTime", "501");
        assertEquals(1, syncRequests());
    }

    @Test
    public void resetClientDataWipesLocalDataAndSyncsAgain() throws Exception {
        signIn();
        app.getContentResolver().insert(unnamed.CurrencyColumns.CONTENT_URI, ProviderTest.values("remoteId", "usd",
                "code", "USD", "name", "Dollar", "symbol", "$", "color", 1));
        app.getContentResolver().insert(AccountColumns.CONTENT_URI, ProviderTest.values("remoteId", "cash",
                "name", "Cash", "balance", 10.0, "currencyId", "usd", "color", 2));
        SyncEngine.getSyncTimePreferences().edit().putLong("last_sync_time_" + ME, 500L).apply();
        push("resetClientData");
        try (Cursor accounts = app.getContentResolver().query(AccountColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, accounts.getCount());
        }
        assertTrue(SyncEngine.getSyncTimePreferences().getAll().isEmpty());
        assertEquals(1, syncRequests());
    }

    @Test
    public void restorePostsItsErrorNotice() throws Exception {
        push("restore", "error", "true");
        assertEquals(app.getString(R.string.backup_file_error_message), text(notifications().getNotification(111)));
    }

    @Test
    public void pushesWithoutTheFieldsTheCodeChecksAreIgnoredOrGoToAll() throws Exception {
        signIn();
        push(null, "title", "No type", "body", "Nobody");
        push("card", "title", "No card");
        push("restore");
        push("setupShareTo", "fromUser", ME);
        assertEquals(0, notifications().size());
        assertEquals(0, syncRequests());
        // a message without a user type goes to every user
        push("message", "title", "All", "body", "For everyone");
        assertEquals("For everyone", text(notifications().getAllNotifications().get(0)));
    }
}
