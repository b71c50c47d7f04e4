/*
 * Background worker that turns one SMS, delivered as SENDER and MESSAGE extras, into a stored
 * operation. The message is parsed into content values. Unconfirmed results and those of type 2
 * are inserted as they are. Confirmed results of other types are inserted together with a purpose
 * update flagged addToClearSum. Any failure in parsing or storing is discarded, so such a message
 * leaves no record.
 */
package com.brarano.finmonitor.core.sms;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;

import com.brarano.finmonitor.R;

import java.util.ArrayList;

import unnamed.InsertOperation;
import unnamed.InsertTask;
import unnamed.OperationContract;
import unnamed.PurposeContract;
import unnamed.SmsParser;
import unnamed.SyncAdapterService;
import unnamed.EntityUtils;

public class SmsParserService extends IntentService {
  private static final String workerName = SmsParserService.class.getSimpleName();

  public SmsParserService() {
    super(workerName);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The service is started through startForegroundService, so on Oreo and later it must call
    // startForeground promptly or the system stops it. The notification reuses the sync message
    // and icon.
    if (EntityUtils.isAtLeastOreo()) {
      startForeground(1, SyncAdapterService.buildNotification(this, getString(R.string.sync_data_message), android.R.drawable.stat_notify_sync).build());
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String sender = intent.getStringExtra("SENDER");
    String message = intent.getStringExtra("MESSAGE");

    try {
      SmsParser smsParser = new SmsParser(sender, message, true, true, 0);
      ContentValues contentValues = smsParser.parse();
      // getAsInteger returns null when a key is absent, and the unboxing then throws into the
      // catch below.
      int type = contentValues.getAsInteger("type");
      boolean autoConfirm = contentValues.getAsInteger("confirmed") == 1;
      // Type 2, or any result not marked confirmed, takes the plain insert path with no purpose
      // update.
      if (type == 2 || !autoConfirm) {
        // manual mode: just insert operation as it is
        contentValues.remove("currencyId");
        contentValues.remove("groupId");

        new InsertTask(OperationContract.baseUri, contentValues, null).insertAndRefresh();
      } else {
        // confirm expenses automatically
        ArrayList<ContentProviderOperation> extraOperations = new ArrayList<>();
        // The copy is taken before the removals, so the purpose update below still carries
        // currencyId and groupId while the operation row does not.
        ContentValues purposeValues = new ContentValues(contentValues);
        contentValues.remove("currencyId");
        contentValues.remove("groupId");

        extraOperations.add(ContentProviderOperation.newUpdate(PurposeContract.baseUri.buildUpon()
                .appendQueryParameter("addToClearSum", Boolean.TRUE.toString()).build())
                .withValues(purposeValues)
                .build());
        // The purpose update is handed along as an extra operation to run with the insert.
        new InsertOperation(OperationContract.baseUri, contentValues, null, extraOperations).insertAndRefresh();
      }
    } catch (Exception ignored) {
    }
  }

}
