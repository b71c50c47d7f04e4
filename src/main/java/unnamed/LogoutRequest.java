package unnamed;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;

import java.io.IOException;

/**
 * Signs out: onPrepare clears local account state, then execute unregisters the device on the
 * server if it was registered. The result is always true.
 */
public class LogoutRequest extends GoogleApiRequest<Boolean, DeviceApi>
{
    public static final String TAG = "tc";

    private boolean wasLoggedIn;
    private final boolean clearLocalData;

    public LogoutRequest()
    {
        this(true);
    }

    public LogoutRequest(boolean clearLocalData)
    {
        super(Boolean.class, DeviceApi.Builder.class);
        this.clearLocalData = clearLocalData;
    }

    @Override
    protected void onPrepare()
    {
        final String accountName = FinmonitorApp.instance.getAccountName();
        // With no signed-in account there is nothing to clear, and the base class then throws.
        if (TextUtils.isEmpty(accountName))
            return;

        SyncEngine.getAccountPreferences().edit().clear().apply();
        FinmonitorApp.instance.clearAccount();

        if (clearLocalData) {
            // When clearLocalData is false, wasLoggedIn stays false and execute skips the server
            // unregister.
            wasLoggedIn = DeviceSession.isRegistered(FinmonitorApp.instance);
            SyncEngine.getSyncTimePreferences().edit().clear().apply();
            PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance)
                    .edit().clear().apply();

            String prefFile = "com.brarano.finmonitor.appwidget.account.MultiAccountWidget";
            FinmonitorApp.instance.getSharedPreferences(prefFile, Context.MODE_PRIVATE)
                    .edit().clear().apply();

            EntityUtils.resetContentProvider();
            EntityUtils.startWidgetUpdateService();

            // Runs after the account and preferences are cleared, so the reminder is re-evaluated
            // for the signed-out state.
            DailyReminderHelper.scheduleReminder(FinmonitorApp.instance);
            Account account = new Account(accountName, "com.google");

            // Turns off syncing for the old account on the app's provider, covering syncable
            // state, auto-sync and periodic sync.
            ContentResolver.setIsSyncable(account, "com.brarano.finmonitor.provider", 0);
            ContentResolver.setSyncAutomatically(account, "com.brarano.finmonitor.provider", false);
            ContentResolver.removePeriodicSync(account, "com.brarano.finmonitor.provider", new Bundle());
        }
    }

    @Override
    protected Boolean execute(DeviceApi api) throws IOException
    {
        if (wasLoggedIn) {
            // The ID is read before DeviceSession.clear so it can still be sent. Unregister
            // failures are ignored, so logout finishes locally anyway.
            String accountId = DeviceSession.getId();
            DeviceSession.clear();

            if (!TextUtils.isEmpty(accountId)) {
                try {
                    api.unregister(accountId).execute();
                } catch (Exception ignored) {
                }
            }
        }

        return true;
    }
}
