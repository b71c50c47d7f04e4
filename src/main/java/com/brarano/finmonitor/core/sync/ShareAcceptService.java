/*
 * Handles an accept-or-decline answer tied to another user, named in the FROM_USER extra. It
 * dismisses that user's notification. Only when ACCEPT is true does it send an accept request and
 * pass the returned user data to the app with the account sync tag.
 */
package com.brarano.finmonitor.core.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.brarano.finmonitor.FinmonitorApp;

import unnamed.UserInfo;
import unnamed.AccountSyncTask;
import unnamed.ModifyAccountRequest;

public class ShareAcceptService extends IntentService {
  public ShareAcceptService() {
    super(ShareAcceptService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String fromUser = intent.getStringExtra("FROM_USER");

      // cancel command to notification
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
      // The notification id is the hash of the sender name, so this cancels only a notification
      // posted under that same id.
      notificationManager.cancel(fromUser.hashCode());

      boolean accept = intent.getBooleanExtra("ACCEPT", false);
      if (accept) {
        try {
          ModifyAccountRequest request = new ModifyAccountRequest(intent.getStringExtra("FROM_USER"), true);
          final UserInfo shareData  = request.loadData();
          FinmonitorApp.instance.handleShareData(shareData, AccountSyncTask.TAG);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
