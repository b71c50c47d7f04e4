package com.brarano.finmonitor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.activity.StartActivity;
import com.brarano.finmonitor.core.fcm.FcmMessageService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages from the server to every device (its global topics), as the messaging service receives them.
 * The pushes meant for one user need a logged-in, registered device, which no user can reach (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The application that Robolectric builds for this test; its NotificationManager holds the
     * notifications the pushes post.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers a push of the type with the data pairs to the app's messaging service and waits until it is handled. */
    static void push(String type, String... data) throws InterruptedException {
        // The push type travels as the collapse key. A null type puts a null extra, which the last
        // test expects the service to ignore.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("collapse_key", type);
        // The data come as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // Start id 1 and no flags; the service handles the intent and is expected to stop itself
        // when done.
        FcmMessageService service = Robolectric.buildService(FcmMessageService.class, intent).create().startCommand(0, 1).get();
        // Handling may run off the main looper, so idle until the service has stopped itself
        // (bounded by 500).
        AppLauncher.idle(() -> shadowOf(service).isStoppedBySelf(), 500);
        assertTrue("the push was not handled", shadowOf(service).isStoppedBySelf());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void messageIsShownToTheUserTypeItTargets() throws Exception {
        // The premium push comes first. Only one notification may result, so the user here counts
        // as free and the premium one must be dropped.
        push("message", "userType", "premium", "title", "Pro", "body", "For premium users");
        push("message", "userType", "free", "title", "Hello", "body", "For free users", "fb_push_payload", "{}");
        assertEquals(1, notifications().size());
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("For free users", text(shown));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("{}", open.getStringExtra("fb_push_payload"));
        // tapping it opens the app, and nothing else
        Activity start = Robolectric.buildActivity(StartActivity.class, open).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean the plain payload did more than open the app.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void cardIsShownToTheUserTypeItTargets() throws Exception {
        String card = "{\"alert\":{\"title\":\"News\",\"body\":\"Read this\"},\"url\":\"https://example.com/news\"}";
        push("card", "userType", "premium", "fb_push_card", card.replace("Read this", "For premium users"));
        push("card", "userType", "free", "fb_push_card", card);
        assertEquals(1, notifications().size());
        // A card notification is found by its fixed tag and by the hashCode of the card JSON it
        // was sent with, so the id changes with the card text.
        Notification shown = notifications().getNotification("fb_notification_tag", card.hashCode());
        assertEquals("Read this", text(shown));
        // tapping it opens the app, then the card's page over it (the last started comes first)
        Activity start = Robolectric.buildActivity(StartActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        Intent page = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/news", page.getDataString());
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushesWithoutTheFieldsTheCodeChecksAreIgnoredOrGoToAll() throws Exception {
        // No type at all: neither message nor card, nothing is shown.
        push(null, "title", "No type", "body", "Nobody");
        // A card push without its fb_push_card field has nothing to show.
        push("card", "title", "No card");
        assertEquals(0, notifications().size());
        // a message without a user type goes to every user
        push("message", "title", "All", "body", "For everyone");
        assertEquals("For everyone", text(notifications().getAllNotifications().get(0)));
    }
}
