package com.brarano.finmonitor.activity.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import unnamed.AppPreferences;
import unnamed.AppSettings;

/**
 * Base of the app's activities: applies the chosen theme.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings.applyTheme(this, AppPreferences.isDarkThemeEnabled(this));
        super.onCreate(savedInstanceState);
    }

    /** Starts the app store's purchase of the full version ("fullversion") through its billing service. */
    public void buyPremium() {
        final android.content.Intent intent = new android.content.Intent(unnamed.SmsConstants.serviceAction)
                .setPackage(unnamed.SmsConstants.servicePackage);
        final android.content.ServiceConnection connection = new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
                android.os.Parcel request = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean started = false;
                try {
                    request.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    request.writeInt(3);
                    request.writeString(getPackageName());
                    request.writeString("fullversion");
                    request.writeString("inapp");
                    request.writeString(null);
                    service.transact(android.os.IBinder.FIRST_CALL_TRANSACTION + 2, request, reply, 0);
                    reply.readException();
                    Bundle result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                    if (result != null && result.getInt("RESPONSE_CODE", -1) == 0 && result.getParcelable("BUY_INTENT") != null) {
                        android.app.PendingIntent buyIntent = result.getParcelable("BUY_INTENT");
                        startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new android.content.Intent(), 0, 0, 0);
                        started = true;
                    }
                } catch (android.os.RemoteException | android.content.IntentSender.SendIntentException e) {
                    started = false;
                } finally {
                    reply.recycle();
                    request.recycle();
                    unbindService(this);
                }
                if (!started) {
                    android.widget.Toast.makeText(BaseActivity.this, com.brarano.finmonitor.R.string.billing_unavailable, android.widget.Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName name) {
            }
        };
        if (getPackageManager().queryIntentServices(intent, 0).isEmpty() || !bindService(intent, connection, BIND_AUTO_CREATE)) {
            android.widget.Toast.makeText(this, com.brarano.finmonitor.R.string.billing_unavailable, android.widget.Toast.LENGTH_LONG).show();
        }
    }
}
