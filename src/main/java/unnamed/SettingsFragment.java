package unnamed;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;

/**
 * Settings screen for sharing the data with the server (premium): automatic sync of the account on or off, sync now.
 */
public class SettingsFragment extends AnimatedToolbarFragment {
    private static final String AUTHORITY = "com.brarano.finmonitor.provider";
    private CheckBoxPreference autoSyncPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromXml(R.xml.settings_sync);
        // Without a login both preferences stay disabled, because getAccount needs the logged-in
        // account name.
        final boolean loggedIn = FinmonitorApp.instance.isLoggedIn();
        autoSyncPref = (CheckBoxPreference) findPreferenceByKey("auto_sync");
        autoSyncPref.setEnabled(loggedIn);
        // This fragment handles both the change and the click callbacks below.
        autoSyncPref.setOnPreferenceChangeListener(this);
        final Preference syncNowPref = findPreferenceByKey("sync_now");
        syncNowPref.setEnabled(loggedIn);
        syncNowPref.setOnPreferenceClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActionBar().setTitle(R.string.data_sync);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, because auto-sync can also be switched in the system account
        // settings. When logged out it always shows unchecked.
        autoSyncPref.setChecked(FinmonitorApp.instance.isLoggedIn()
                && ContentResolver.getSyncAutomatically(getAccount(), AUTHORITY));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("auto_sync".equals(preference.getKey())) {
            final boolean enabled = (Boolean) newValue;
            final Account account = getAccount();
            // Syncable is set together with auto-sync, so switching off stops the account from
            // syncing at all, not only automatically.
            ContentResolver.setIsSyncable(account, AUTHORITY, enabled ? 1 : 0);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, enabled);
            if (enabled) {
                // Switching on starts a sync right away rather than waiting for the next automatic
                // one.
                SyncEngine.requestSync();
            }
        }
        // Always accepts, so the checkbox keeps the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("sync_now".equals(preference.getKey())) {
            SyncEngine.requestSync();
            Toast.makeText(getActivity(), R.string.sync_data_message, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private static Account getAccount() {
        // The sync account is the Google account the user logged in with.
        return new Account(FinmonitorApp.instance.getAccountName(), "com.google");
    }
}
