package unnamed;

import android.Manifest;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;

/**
 * Settings screen for reading bank SMS: turns the reading of incoming messages on, asking for the SMS permissions.
 */
public class SmsReadingFragment extends AnimatedToolbarFragment {
    private static final String[] smsPermissions = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
    private static final int SMS_PERMISSION_REQUEST = 7;
    private CheckBoxPreference smsReadingPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromXml(R.xml.settings_sms);
        smsReadingPref = (CheckBoxPreference) findPreferenceByKey("sms_reading");
        smsReadingPref.setOnPreferenceChangeListener(this);
        if (smsReadingPref.isChecked() && !PermissionUtils.hasSelfPermissions(getActivity(), smsPermissions)) {
            // the permission was taken back in the system settings
            smsReadingPref.setChecked(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActionBar().setTitle(R.string.sms_reading_title);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("sms_reading".equals(preference.getKey()) && (boolean) newValue
                && !PermissionUtils.hasSelfPermissions(getActivity(), smsPermissions)) {
            requestPermissions(smsPermissions, SMS_PERMISSION_REQUEST);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SMS_PERMISSION_REQUEST) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                smsReadingPref.setChecked(true);
            } else {
                Toast.makeText(getActivity(), R.string.sms_permission_denied, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
