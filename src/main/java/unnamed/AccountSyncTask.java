/*
 * Turns on background sync for the user's account after a registration request has succeeded.
 * executeRequest delegates to configureSync, which first loads user data through
 * RegisterAndNotifyRequest and only then touches sync settings. It enables master sync, makes the
 * provider syncable and auto-synced, and schedules a periodic sync. It then stores the returned
 * passcode and sets the prefIsPu flag. The loaded UserInfo is the result.
 */
package unnamed;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.billing.BillingExeption;
import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class AccountSyncTask extends SpiceRequestBase {
    public static final String TAG = "qt";

    public AccountSyncTask(Object androidId) {
        super(UserInfo.class, androidId);
    }

    @Override
    protected Object executeRequest() throws OperationApplicationException, RemoteException,
            BillingExeption, GoogleAuthException, IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return configureSync();
    }

    protected UserInfo configureSync() throws OperationApplicationException, RemoteException,
            BillingExeption, GoogleAuthException, IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Runs first because the passcode type and value applied later come from this result. If
        // it throws, no sync settings are changed.
        UserInfo sd = new RegisterAndNotifyRequest(androidId, callface).loadData();
        Account account = new Account(FinmonitorApp.instance.getAccountName(),
                "com.google");

        // When master auto-sync is off, per-account auto-sync would not run, so this switches the
        // global setting on.
        if (!ContentResolver.getMasterSyncAutomatically())
            ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setIsSyncable(account,
                "com.brarano.finmonitor.provider", 1);
        ContentResolver.setSyncAutomatically(account,
                "com.brarano.finmonitor.provider", true);
        // addPeriodicSync takes its period in seconds: 12 * 60 * 60 = 43200 seconds, or twelve
        // hours.
        ContentResolver.addPeriodicSync(
                account,
                "com.brarano.finmonitor.provider", new Bundle(),
                12 * 60 * 60L
        );
        // Written only after the sync setup above has succeeded.
        PasscodePrefs.changePasscode(FinmonitorApp.instance, sd.getPasscodeType(), sd.getPasscode());
        PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance)
                .edit().putBoolean("prefIsPu", true).apply();
        return sd;
    }
}
