/*
 * Stand-in for Firebase Analytics' AppMeasurementInstallReferrerReceiver: it takes the Play Store's
 * install-referrer broadcast (com.android.vending.INSTALL_REFERRER, extra "referrer") and, as analytics sends
 * nothing here, only logs it.
 */
package com.google.android.gms.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class AppMeasurementInstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            Log.d("AppMeasurement", "install referrer " + intent.getStringExtra("referrer"));
        }
    }
}
