/*
 * Handles incoming push messages by switching on the message's type string and reading values from
 * its key/value map. Sync pushes compare a sent time with the stored last sync time. Message and
 * card pushes post notifications, filtered by the premium flag in default preferences. Share,
 * passcode, reset and restore pushes update cached state in FinmonitorApp, send the
 * ACTION_SHARE_CHENGED broadcast or ask SyncEngine to sync. Card payloads are loaded on a separate
 * looper thread that the caller waits on, and showNotification then posts the result with
 * StartActivity as the tap target.
 */
package com.brarano.finmonitor.core.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.StartActivity;
import com.brarano.finmonitor.core.data.RestoreService;
import com.brarano.finmonitor.core.sync.ShareAcceptService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountSyncTask;
import unnamed.EntityUtils;
import unnamed.BroadcastHelper;
import unnamed.PasscodePrefs;
import unnamed.PushCardLoader;
import unnamed.UserInfo;
import unnamed.SyncEngine;

public class FcmMessageService extends FirebaseMessagingService {

    public FcmMessageService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.a();
        String messageType = remoteMessage.b();
        // Messages with a null or empty type are dropped without any action.
        if (!TextUtils.isEmpty(messageType)) {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag defaults to false, so a device that never stored prefIsPu counts as a free
            // user in the userType filters below.
            boolean isPremium = preference.getBoolean("prefIsPu", false);
            switch (messageType) {
                case "gcmSync": {
                    SharedPreferences syncPref = SyncEngine.getSyncTimePreferences();
                    // The key is per account, so syncEmail x is looked up as last_sync_time_x, and
                    // a missing entry reads as 0.
                    long lastSyncTime = syncPref.getLong(String.format("last_sync_time_%s",
                            data.get("syncEmail")), 0L);
                    long sentTime = Long.parseLong(data.get("syncTime"));
                    // A sync is requested only for a newer pushed time: syncTime 1700 against a
                    // stored 1500 syncs, while 1500 against 1500 does not. syncTime must parse as
                    // a long.
                    if (sentTime > lastSyncTime) {
                        SyncEngine.requestSync();
                    }
                    break;
                }
                case "message": {
                    // Only a null userType, or one matching the local flag, passes; userType
                    // premium on a free device, or any other value such as all, shows nothing.
                    String userType = data.get("userType");
                    // send to all users or only send to the correct
                    // user type
                    if (userType == null
                            || (userType.equals("premium") && isPremium)
                            || (userType.equals("free") && !isPremium)) {
                        // The id is the hash of the whole data map, so an identical repeated push
                        // replaces the earlier notification instead of adding one.
                        showNotification(data.hashCode(), null,
                                data.get("title"), data.get("body"),
                                data.get("fb_push_payload"));
                    }
                    break;
                }
                case "card": {
                    String userType = data.get("userType");
                    // send to all users or only send to the correct
                    // user type
                    if (userType == null
                            || (userType.equals("premium") && isPremium
                            || (userType.equals("free") && !isPremium))) {
                        // Cards without an fb_push_card payload are ignored even when the user
                        // type matches.
                        if (data.containsKey("fb_push_card")) {
                            showCard(data);
                        }
                    }
                    break;
                }
                case "setupPasscode": {
                    String passcodeType = data.get("type");
                    String passcode = data.get("passcode");
                    // The passcode is persisted first, and the UserInfo cached under
                    // AccountSyncTask.TAG is patched only if one is currently held.
                    PasscodePrefs.changePasscode(FcmMessageService.this, passcodeType, passcode);
                    // Update in memory
                    UserInfo shareData = (UserInfo) FinmonitorApp.instance.getStoredObject(AccountSyncTask.TAG);
                    if (shareData != null) {
                        shareData.setPasscodeType(passcodeType);
                        shareData.setPasscode(passcode);
                    }
                    break;
                }
                case "setupShareTo": {
                    // Reset data in memory, will be reloaded on next getData
                    FinmonitorApp.instance.removeStoredObject(AccountSyncTask.TAG);
                    // Send broadcast
                    BroadcastHelper.get(this).send(
                            new Intent("ACTION_SHARE_CHENGED"));
                    String fromUser = data.get("fromUser");
                    // A change made by this device's own account stops here, after the cache reset
                    // and broadcast, so no share notification is shown for it.
                    if (FinmonitorApp.instance.getAccountName().equals(fromUser)) {
                        break;
                    }
                    NotificationManagerCompat notificationManager =
                            NotificationManagerCompat.from(this);
                    // Boolean.parseBoolean is true only for the text true in any case, so a
                    // missing isRemove falls through to showing the invitation.
                    if (Boolean.parseBoolean(data.get("isRemove"))) {
                        // clear notification.
                        notificationManager.cancel(fromUser.hashCode());
                        // The cancelled id is fromUser.hashCode(), the same untagged id the
                        // invitation is posted with below; a sync follows only when needSync is
                        // true.
                        if (Boolean.parseBoolean(data.get("needSync"))) {
                            SyncEngine.requestSync();
                        }
                        break;
                    }

                    // Show new share notification
                    String message = getString(R.string.share_notification, fromUser);
                    NotificationCompat.Builder b = new NotificationCompat.Builder(
                            this, "default");
                    b.setSmallIcon(android.R.drawable.stat_notify_chat).
                            setTicker(message).
                            setContentTitle(getText(R.string.app_name)).
                            setContentText(message).
                            setDefaults(Notification.DEFAULT_ALL).
                            setStyle(new NotificationCompat.BigTextStyle().
                                    bigText(message).
                                    setBigContentTitle(getText(R.string.app_name)));
                    Intent shareIntent = new Intent(this, ShareAcceptService.class);
                    shareIntent.putExtra("FROM_USER", fromUser);
                    shareIntent.putExtra("ACCEPT", true);
                    // Request codes 0 and 1 keep the accept and decline PendingIntents apart.
                    // Intents differing only in extras would otherwise match, and
                    // FLAG_UPDATE_CURRENT would leave both carrying ACCEPT false.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, shareIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    b.addAction(R.drawable.ic_action_done, getString(R.string.accept), pendingIntent);
                    shareIntent = new Intent(this, ShareAcceptService.class);
                    shareIntent.putExtra("FROM_USER", fromUser);
                    shareIntent.putExtra("ACCEPT", false);
                    pendingIntent = PendingIntent.getService(this, 1, shareIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    b.addAction(R.drawable.ic_action_close, getString(R.string.decline), pendingIntent);
                    // Posted without a tag, so it cannot replace a notification that
                    // showNotification posts under fb_notification_tag, even with an equal id.
                    notificationManager.notify(fromUser.hashCode(), b.build());
                    break;
                }
                case "shareWithMeAccept": {
                    // Reset data in memory, will be reloaded on next getData
                    FinmonitorApp.instance.removeStoredObject(AccountSyncTask.TAG);
                    // Send broadcast
                    BroadcastHelper.get(this).send(
                            new Intent("ACTION_SHARE_CHENGED"));
                    // Trigger sync
                    SyncEngine.requestSync();
                    break;
                }
                case "resetClientData": {
                    // The provider is reset and every stored last sync time cleared before
                    // syncing, so each later last_sync_time lookup reads 0 until new times are
                    // stored.
                    EntityUtils.resetContentProvider();
                    // clear stored last sync timestamp so we will start fetch
                    // from server
                    SyncEngine.getSyncTimePreferences().edit().clear().apply();
                    SyncEngine.requestSync();
                    break;
                }
                case "restore": {
                    // Only a failed restore is reported; a missing or false error value does
                    // nothing.
                    boolean isError = Boolean.parseBoolean(data.get("error"));
                    if (isError) {
                        NotificationManagerCompat notificationManager =
                                NotificationManagerCompat.from(this);
                        RestoreService.showErrorNotification(this,
                                notificationManager,
                                getString(R.string.backup_file_error_message));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Create and show a card fetched from server returned in push notification.
     */
    private void showCard(final Map<String, String> data) {
        // Blocks the calling thread until the card loader finishes; JSON and interrupt failures
        // are only printed, and no notification is posted.
        try {
            // The notification id is derived from the card payload
            String pushPayload = data.get("fb_push_card");
            final JSONObject payloadData = new JSONObject(pushPayload);
            // A payload without an alert object gets an empty one, so optString yields empty title
            // and body.
            final JSONObject alert = (payloadData.optJSONObject("alert") != null) ?
                    payloadData.optJSONObject("alert") : new JSONObject();
            // The id hashes the raw card payload, so pushing the same card again replaces its
            // earlier notification.
            final int notificationId = (pushPayload == null) ? 0 : pushPayload.hashCode();
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    // looper for the loader callbacks
                    Looper.prepare();
                    // The map is copied into a Bundle of string extras for the loader, whose
                    // callbacks run on the looper prepared above.
                    Bundle extras = new Bundle();
                    for (String key : data.keySet()) {
                        extras.putString(key, data.get(key));
                    }
                    PushCardLoader.load(FcmMessageService.this, extras,
                            new PushCardLoader.Callback() {

                                @Override
                                public void onSuccess(Intent intent) {
                                    // The loaded intent is nested into the notification's tap
                                    // intent, with title and body taken from the alert object.
                                    showNotification(notificationId, intent, alert.optString("title"), alert.optString("body"), null);
                                    // Each callback quits this thread's looper, which ends
                                    // Looper.loop so the thread finishes and join returns.
                                    Looper.myLooper().quit();
                                }

                                @Override
                                public void onError(Exception e) {
                                    Looper.myLooper().quit();
                                }
                            });
                    Looper.loop();
                }

            });
            t.start();
            // wait until the card loading complete or fail
            t.join();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a StartActivity tap intent carrying the optional nested intent and fb_push_payload
     * string, then posts it under tag fb_notification_tag; id is also the PendingIntent request
     * code.
     */
    void showNotification(int id, Intent notificationIntenttemp, String title, String contentMessage, String pushPayload) {
        Intent notificationIntent = new Intent(getApplicationContext(), StartActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing StartActivity to the front and hands it the
        // new intent rather than stacking another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (notificationIntenttemp != null) {
            notificationIntent.putExtra("notification_push_payload_intent", notificationIntenttemp);
        }
        if (pushPayload != null) {
            notificationIntent.putExtra("fb_push_payload", pushPayload);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Distinct ids give distinct PendingIntents per notification, and FLAG_ONE_SHOT lets each
        // fire only once.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(),
                id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = new NotificationCompat.Builder(this,
                "default")
                .setSmallIcon(R.drawable.ic_stat_push)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentMessage)
                        .setBigContentTitle(title))
                .setContentTitle(title)
                .setContentText(contentMessage)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        notificationManager.notify("fb_notification_tag", id, notification);
    }
}
