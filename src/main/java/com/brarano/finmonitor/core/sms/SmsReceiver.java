/*
 * Receives incoming SMS broadcasts and, when the user preference allows reading SMS, hands the
 * message to SmsParserService. All PDUs in the broadcast are decoded and their bodies joined in
 * arrival order into one text, since a long message arrives split across several parts.
 */
package com.brarano.finmonitor.core.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import unnamed.AppPreferences;
import android.support.v4.content.ContextCompat;

public class SmsReceiver extends BroadcastReceiver {

  public SmsReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (AppPreferences.isSmsReadingAllowed(context)) {
      Bundle bundle = intent.getExtras();
      StringBuilder fullMessage = new StringBuilder();
      if (bundle != null) {
        final Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus != null) {
          final SmsMessage[] messages = new SmsMessage[pdus.length];
          for (int i = 0; i < pdus.length; i++) {
            // From Marshmallow on, each PDU is decoded with the format named in the broadcast,
            // 3GPP or 3GPP2. Older versions use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              String format = bundle.getString("format");
              messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
            } else {
              //noinspection deprecation
              messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
            fullMessage.append(messages[i].getMessageBody());
          }
          if (messages.length > 0) {
            // The sender is taken from the first part only. An empty PDU array starts no service.
            String sender = messages[0].getOriginatingAddress();
            Intent parseIntent = new Intent(context, SmsParserService.class);
            parseIntent.putExtra("SENDER", sender);
            parseIntent.putExtra("MESSAGE", fullMessage.toString());
            // Started as a foreground service so it can run from a broadcast on Oreo and later,
            // where background service starts are restricted.
            ContextCompat.startForegroundService(context, parseIntent);
          }
        }
      }
    }
  }

}
