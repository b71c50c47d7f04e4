/*
 * Broadcast receiver that, on every broadcast it gets, starts CheckAccountService as a foreground
 * service to check the app's current account. Nothing from the intent is passed on.
 */
package com.brarano.finmonitor.core.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import android.support.v4.content.ContextCompat;

public class AccountChangeReceiver extends BroadcastReceiver {

  public AccountChangeReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // check if account is not valid
    ContextCompat.startForegroundService(context, new Intent(context, CheckAccountService.class));
  }
}
