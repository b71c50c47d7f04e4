/*
 * Stand-in for Google Analytics' CampaignTrackingReceiver: it takes the Play Store's install-referrer broadcast
 * (com.android.vending.INSTALL_REFERRER, extra "referrer") and, as analytics sends nothing here, only logs the
 * campaign.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            // Only logs; Analytics would record the campaign.
            Log.d("Analytics", "install campaign " + intent.getStringExtra("referrer"));
        }
    }
}
