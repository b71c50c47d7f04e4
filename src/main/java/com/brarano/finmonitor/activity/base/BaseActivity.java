package com.brarano.finmonitor.activity.base;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.brarano.finmonitor.R;

import unnamed.AppPreferences;
import unnamed.AppSettings;
import unnamed.SmsConstants;
import unnamed.SpiceRequestBase;

/**
 * Base of the app's activities: applies the chosen theme.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, or the window and views are built with the
        // old one.
        AppSettings.applyTheme(this, AppPreferences.isDarkThemeEnabled(this));
        super.onCreate(savedInstanceState);
    }

    /** Starts the app store's purchase of the full version ("fullversion") through its billing service. */
    public void buyPremium() {
        // The intent names the package explicitly, because bindService rejects implicit intents.
        final Intent intent = new Intent(SmsConstants.serviceAction).setPackage(SmsConstants.servicePackage);
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                boolean started = false;
                try {
                    Bundle result = SpiceRequestBase.callBilling(service, IBinder.FIRST_CALL_TRANSACTION + 2, "fullversion", "inapp", null);
                    // Only a RESPONSE_CODE of 0 with a BUY_INTENT counts as started. A missing
                    // code reads as -1.
                    if (result != null && result.getInt("RESPONSE_CODE", -1) == 0 && result.getParcelable("BUY_INTENT") != null) {
                        PendingIntent buyIntent = result.getParcelable("BUY_INTENT");
                        // The purchase result comes back to onActivityResult under request code
                        // 1001.
                        startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                        started = true;
                    }
                } catch (RemoteException | IntentSender.SendIntentException e) {
                    started = false;
                } finally {
                    // The connection serves one call and is released whether the call succeeded or
                    // threw.
                    unbindService(this);
                }
                if (!started) {
                    Toast.makeText(BaseActivity.this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // With no matching service, nothing is bound and the toast shows at once. The same toast
        // shows when binding is refused.
        if (getPackageManager().queryIntentServices(intent, 0).isEmpty() || !bindService(intent, connection, BIND_AUTO_CREATE)) {
            Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
        }
    }
}
