package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.activity.pincode.CheckPinCodeActivity;
import com.brarano.finmonitor.activity.pincode.CreatePinCodeActivity;
import com.brarano.finmonitor.appwidget.action.ActionsWidget;
import com.haibison.android.lockpattern.LockPatternActivity;

public class SecuritySettingsFragment extends ApiRequestFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, FingerprintCallback {
    public static final String FRAGMENT_TAG = "yd";
    private static final String screenName = StringDecoder.decode("MAoOWxEFGww=");
    private ListPreference passcodeTypePref;
    private Preference fingerprintPref;
    private CheckBoxPreference passcodeLockPref;
    private CheckBoxPreference widgetProtectPref;
    private FingerprintManagerHelper.Session fingerprintManager;
    private boolean fingerprintAvailable;
    private boolean premium;
    private GoogleApiRequest<UserInfo, UserApi> pendingRequest;

    public static SecuritySettingsFragment newInstance() {
        return new SecuritySettingsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_security, false);
        addPreferencesFromXml(R.xml.settings_security);
        passcodeTypePref = (ListPreference) findPreferenceByKey("pref_passcode_lock_type");
        passcodeTypePref.setSummary(passcodeTypePref.getEntry());
        passcodeTypePref.setOnPreferenceChangeListener(this);
        final boolean passcodeLocked = PasscodePrefs.isPasscodeLocked();
        passcodeLockPref = (CheckBoxPreference) findPreferenceByKey("pref_passcode_lock");
        passcodeLockPref.setChecked(passcodeLocked);
        passcodeLockPref.setOnPreferenceClickListener(this);
        passcodeTypePref.setEnabled(!passcodeLocked);
        widgetProtectPref = (CheckBoxPreference) findPreferenceByKey("protect_widget");
        widgetProtectPref.setEnabled(passcodeLocked);
        widgetProtectPref.setOnPreferenceChangeListener(this);
        fingerprintPref = getPrefManager().findPreference("fingerprint");
        fingerprintManager = FingerprintManagerHelper.newSession();
    }

    @Override
    public void onStart() {
        fingerprintManager.start(getActivity(), "FinancialMonitor", this);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(screenName);
    }

    @Override
    public void onStop() {
        super.onStop();
        fingerprintManager.stop(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActionBar().setTitle(R.string.security);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "pref_passcode_lock_type":
                final ListPreference listPreference = (ListPreference) preference;
                final int index = listPreference.findIndexOfValue((String) newValue);
                preference.setSummary(listPreference.getEntries()[index]);
                break;
            case "fingerprint":
                if ((boolean) newValue && !fingerprintManager.hasEnrolledFingerprints()) {
                    Snackbar.make(getContentView(), R.string.fingerprint_not_enrolled, Snackbar.LENGTH_LONG)
                            .setAction(R.string.settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                                }
                            }).show();
                    return false;
                }
                break;
            case "protect_widget":
                PasscodePrefs.setProtectWidget((boolean) newValue);
                ActionsWidget.updateAll(getContext());
                break;
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final boolean passcodeLocked = PasscodePrefs.isPasscodeLocked();
        switch (PasscodePrefs.getPasscodeLockType()) {
            case "0":
                if (!passcodeLocked) {
                    // PIN CODE
                    startActivityForResult(new Intent(getActivity(), CreatePinCodeActivity.class), 192);
                } else {
                    Intent intent = new Intent(getActivity(), CheckPinCodeActivity.class);
                    intent.putExtra("CHECK_PIN_CODE", PasscodePrefs.getPincode());
                    startActivityForResult(intent, 193);
                }
                break;
            case "1":
                if (!passcodeLocked) {
                    // PATTERN SETUP
                    startActivityForResult(LockPatternActivity.newIntentToCreatePattern(getActivity()), 190);
                } else {
                    // PATTERN CHECK
                    startActivityForResult(LockPatternActivity.newIntentToComparePattern(getActivity(), PasscodePrefs.getDotPattern()), 191);
                }
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            GoogleApiRequest request = null;
            switch (requestCode) {
                // PATTERN SETUP
                case 190:
                    final char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                    PasscodePrefs.setDotPattern(pattern);
                    PasscodePrefs.setPasscodeLocked(true);
                    ActionsWidget.updateAll(getContext());
                    passcodeLockPref.setChecked(true);
                    passcodeTypePref.setEnabled(false);
                    widgetProtectPref.setEnabled(true);
                    if (fingerprintAvailable && premium) {
                        fingerprintPref.setEnabled(true);
                    }
                    request = new UpdateAccountRequest("1", new String(pattern));
                    break;
                // PATTERN CHECK (DISABLE)
                case 191:
                case 193: // PIN CHECK (DISABLE)
                    PasscodePrefs.setPasscodeLocked(false);
                    ActionsWidget.updateAll(getContext());
                    passcodeLockPref.setChecked(false);
                    passcodeTypePref.setEnabled(true);
                    widgetProtectPref.setEnabled(false);
                    if (fingerprintAvailable) {
                        fingerprintPref.setEnabled(false);
                    }
                    request = new RefreshUserRequest();
                    break;
                // PIN CODE SETUP
                case 192:
                    final String pinCode = data.getStringExtra("PIN_CODE");
                    PasscodePrefs.setPincode(pinCode);
                    PasscodePrefs.setPasscodeLocked(true);
                    ActionsWidget.updateAll(getContext());
                    passcodeLockPref.setChecked(true);
                    passcodeTypePref.setEnabled(false);
                    widgetProtectPref.setEnabled(true);
                    if (fingerprintAvailable && premium) {
                        fingerprintPref.setEnabled(true);
                    }
                    request = new UpdateAccountRequest("0", pinCode);
                    break;
            }
            if (request != null) {
                if (getSpiceManager().isStarted()) {
                    getSpiceManager().execute(new ApiRequest(EntityUtils.readPrivateField(getSpiceManager()), request), null);
                } else {
                    pendingRequest = request;
                }
            }
        } else {
            passcodeLockPref.setChecked(PasscodePrefs.isPasscodeLocked());
        }
    }

    @Override
    protected void onRequestFinished(boolean isSuccess, boolean isAuthExpired, String[] errorMessageArray) {
        premium = isSuccess;
        if (fingerprintPref != null) {
            if (fingerprintAvailable) {
                fingerprintPref.setOnPreferenceChangeListener(this);
                fingerprintPref.setEnabled(PasscodePrefs.isPasscodeLocked() && isSuccess);
                fingerprintPref.setSummary(isSuccess ? null : getString(R.string.premium_version));
            } else {
                getPrefScreen().removePreference(fingerprintPref);
            }
        }
        if (isSuccess) {
            if (pendingRequest != null) {
                getSpiceManager().execute(pendingRequest, null);
                pendingRequest = null;
            }
        } else {
            pendingRequest = null;
        }
    }

    @Override
    public void onFingerprintStopped() {

    }

    @Override
    public void onFingerprintChecked() {
        fingerprintAvailable = fingerprintManager.isAvailable();
    }

    @Override
    public void onAuthenticated(boolean isFirstTime) {

    }

    @Override
    public void onRequestFailed(int errorCode, Exception e) {
        fingerprintAvailable = fingerprintManager.isAvailable();
    }
}
