/*
 * Foreground worker that checks whether the app's current Google account can still get an auth
 * token, and logs out when it cannot. A token request through AuthTokenFetcher decides validity.
 * If that request fails with an auth error, the last-sync time stored for the account decides
 * whether the logout also clears remote data.
 */
package com.brarano.finmonitor.core.sync;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;
import java.util.Map;

import unnamed.AuthTokenFetcher;
import unnamed.LogoutRequest;
import unnamed.SyncAdapterService;
import unnamed.SyncEngine;
import unnamed.EntityUtils;

public class CheckAccountService extends IntentService {
  public CheckAccountService() {
    super(CheckAccountService.class.getSimpleName());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Required after startForegroundService on Oreo and later. It shares the sync notification.
    if (EntityUtils.isAtLeastOreo()) {
      startForeground(1, SyncAdapterService.buildNotification(this, getString(R.string.sync_data_message), android.R.drawable.stat_notify_sync).build());
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String accountName = FinmonitorApp.instance.getAccountName();
    // No stored account name means nothing to check.
    if (!TextUtils.isEmpty(accountName)) {
      // try to fetch auth token to validate the account
      boolean tokenFetched = false;
      try {
        AuthTokenFetcher.getToken(this, new android.accounts.Account(accountName, "com.google"), "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");
        tokenFetched = true;
      } catch (IOException | SecurityException e) {
        tokenFetched = true;
      } catch (GoogleAuthException ignored) {
      }

      if (!tokenFetched) {
        // invoke logout operation to remove data related to this account
        SharedPreferences sharedPreferences = SyncEngine.getSyncTimePreferences();
        Map<String, ?> all = sharedPreferences.getAll();
        boolean clearRemoteData = false;
        for (String key: all.keySet()) {
          // Keys are "last_sync_time_" followed by an account name. Stripping the prefix length
          // leaves the name, so "last_sync_time_x" gives "x".
          String keyAccountName = key.substring("last_sync_time_".length());
          if (keyAccountName.equals(accountName)) {
            // clear remote data only if this account has been synced
            clearRemoteData = sharedPreferences.getLong(key, 0) != 0;
            break;
          }
        }

        try {
          new LogoutRequest(clearRemoteData).loadData();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
