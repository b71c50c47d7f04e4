package unnamed;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.activity.StartActivity;
import com.facebook.appevents.AppEventsLogger;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class GeneralPreferencesFragment extends ApiRequestFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, TimePickerDialog.OnTimeSetListener, ConfirmDialog.ConfirmListener {
    private static final String firstDayArrayName = StringDecoder.decode("FAoIRTwIDgwX");
    private static final String languageArrayName = StringDecoder.decode("Dw4DSRYNCBAX");
    private static final String startPageArrayName = StringDecoder.decode("EBsMXBczHxQDAxo=");
    private static final String languageValuesArrayName = StringDecoder.decode("Dw4DSRYNCBAXOR8PDQUVAA==");
    private static final String screenName = StringDecoder.decode("MAoZWgoCCAY=");
    private String[] firstDayEntries;
    private String[] languageEntries;
    private String[] startPageEntries;
    private List<String> languageValues;
    private CheckBoxPreference dailyReminderPref;
    private Preference accountPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromXml(getResources().getIdentifier(AppPreferences.SETTINGS_TITLE_RES_NAME, "xml", getActivity().getPackageName()));
        findPreferenceByKey(AppPreferences.PRIMARY_PREFERENCE_KEY).setOnPreferenceClickListener(this);
        accountPref = getPrefManager().findPreference(AppPreferences.SECONDARY_PREFERENCE_KEY);
        accountPref.setSummary(FinmonitorApp.instance.getAccountName());
        accountPref.setTitle(FinmonitorApp.instance.isLoggedIn() ? R.string.logout : R.string.login);
        accountPref.setOnPreferenceClickListener(this);
        getPrefManager().findPreference(AppPreferences.ANALYTICS_KEY).setOnPreferenceClickListener(this);
        getPrefManager().findPreference(AppPreferences.LANGUAGE_KEY).setOnPreferenceClickListener(this);
        getPrefManager().findPreference(AppPreferences.SHARE_DATA_ITEM_KEY).setOnPreferenceClickListener(this);
        getPrefManager().findPreference(AppPreferences.SHARE_KEY).setOnPreferenceClickListener(this);
        final CheckBoxPreference darkThemePref = (CheckBoxPreference) getPrefManager().findPreference("dark_theme");
        darkThemePref.setOnPreferenceChangeListener(this);
        languageValues = Arrays.asList(getResources()
                .getStringArray(getResources().getIdentifier(languageValuesArrayName, "array", getActivity().getPackageName())));
        languageEntries = getResources().getStringArray(getResources().getIdentifier(languageArrayName, "array", getActivity().getPackageName()));
        ListPreference languagePref = (ListPreference) findPreferenceByKey("language");
        int languageIndex;
        if (languagePref.getValue() == null) {
            languageIndex = languageValues.indexOf(FinmonitorApp.instance.getDefaultLanguage());
            languagePref.setValueIndex(languageIndex != -1 ? languageIndex : 0);
        } else {
            languageIndex = languageValues.indexOf(languagePref.getValue());
        }
        languagePref.setSummary(languageEntries[languageIndex == -1 ? 0 : languageIndex]);
        languagePref.setOnPreferenceChangeListener(this);
        ListPreference firstDayPref = (ListPreference) findPreferenceByKey("first_day_of_week");
        if (firstDayPref.getValue() == null) {
            firstDayPref.setValueIndex(AppSettings.getFirstDayOfWeek2() - 1);
        }
        firstDayEntries = getResources().getStringArray(getResources().getIdentifier(firstDayArrayName, "array", getActivity().getPackageName()));
        firstDayPref.setSummary(firstDayEntries[Integer.parseInt(firstDayPref.getValue()) - 1]);
        firstDayPref.setOnPreferenceChangeListener(this);
        ListPreference firstDayOfMonthPref = (ListPreference) findPreferenceByKey("first_day_of_month");
        if (firstDayOfMonthPref.getValue() == null) {
            firstDayOfMonthPref.setValueIndex(AppSettings.getFirstDayOfMonth() - 1);
        }
        firstDayOfMonthPref.setSummary(firstDayOfMonthPref.getValue());
        firstDayOfMonthPref.setOnPreferenceChangeListener(this);
        ListPreference startPagePref = (ListPreference) findPreferenceByKey("start_page");
        if (startPagePref.getValue() == null) {
            startPagePref.setValueIndex(AppSettings.getStartPage());
        }
        startPageEntries = getResources().getStringArray(getResources().getIdentifier(startPageArrayName, "array", getActivity().getPackageName()));
        startPagePref.setSummary(startPageEntries[Integer.parseInt(startPagePref.getValue())]);
        startPagePref.setOnPreferenceChangeListener(this);
        dailyReminderPref = (CheckBoxPreference) findPreferenceByKey("daily_reminder");
        dailyReminderPref.setSummary(DailyReminderHelper.formatReminderTime(getActivity()));
        dailyReminderPref.setOnPreferenceClickListener(this);
        dailyReminderPref.setChecked(DailyReminderHelper.isDailyReminderEnabled());
        EntityUtils.setTimePickerListener(getActivity().getFragmentManager(), this, "time");
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(screenName);
    }

    @Override
    public void onStart() {
        super.onStart();
        getSpiceManager().addListenerIfPending(Boolean.class, LogoutRequest.TAG, logoutListener);
        getSpiceManager().addListenerIfPending(DataList.class, FetchListRequest.TAG, clearDataListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final MainActivity activity = (MainActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle(getString(getResources().getIdentifier(AppPreferences.SETTINGS_TITLE_RES_NAME, "string", getActivity().getPackageName())));
        activity.setDrawerIndicatorEnabled(true);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("dark_theme".equals(preference.getKey())) {
            final boolean newDarkTheme = (Boolean) newValue;
            if (AppPreferences.isDarkThemeEnabled(getActivity()) != newDarkTheme) {
                AppSettings.applyTheme(getActivity(), newDarkTheme);
                getActivity().recreate();
            }
        } else if ("language".equals(preference.getKey())) {
            final String language = (String) newValue;
            final int index = languageValues.indexOf(language);
            preference.setSummary(languageEntries[index]);
            FinmonitorApp.instance.setLanguage(getActivity(), language);
            EntityUtils.startWidgetUpdateService();
        } else if ("first_day_of_week".equals(preference.getKey())) {
            preference.setSummary(firstDayEntries[Integer.parseInt((String) newValue) - 1]);
        } else if ("first_day_of_month".equals(preference.getKey())) {
            preference.setSummary((String) newValue);
        } else if ("start_page".equals(preference.getKey())) {
            preference.setSummary(startPageEntries[Integer.parseInt((String) newValue)]);
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (AppPreferences.SECONDARY_PREFERENCE_KEY.equals(preference.getKey())) {
            if (FinmonitorApp.instance.isLoggedIn()) {
                final ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.logout_message));
                dialog.getArguments().putBoolean("SKIP_CHECK_DATABASE", true);
                dialog.getArguments().putString("DELETE_REQUEST_TYPE", "LOGOUT_REQUEST");
                dialog.show(getChildFragmentManager(), ConfirmDialog.TAG);
            } else {
                EntityUtils.pickGoogleAccount(getActivity(), 178);
            }
        } else if (AppPreferences.PRIMARY_PREFERENCE_KEY.equals(preference.getKey())) {
            FragmentNavigator.replaceFragmentSlide(getFragmentManager(), SecuritySettingsFragment.newInstance(), true);
        } else if (AppPreferences.ANALYTICS_KEY.equals(preference.getKey())) {
            StoragePermissionHelper.requestStoragePermission(this);
        } else if (AppPreferences.LANGUAGE_KEY.equals(preference.getKey())) {
            final ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.clear_data_message));
            dialog.getArguments().putBoolean("SKIP_CHECK_DATABASE", true);
            dialog.getArguments().putString("DELETE_REQUEST_TYPE", "CLEAR_DATA_REQUEST");
            dialog.show(getChildFragmentManager(), ConfirmDialog.TAG);
        } else if (AppPreferences.SHARE_DATA_ITEM_KEY.equals(preference.getKey())) {
            FragmentNavigator.replaceFragmentSlide(getFragmentManager(), new SettingsFragment(), true);
        } else if (AppPreferences.SHARE_KEY.equals(preference.getKey())) {
            FragmentNavigator.replaceFragmentSlide(getFragmentManager(), new SmsReadingFragment(), true);
        } else if ("daily_reminder".equals(preference.getKey())) {
            if (!DailyReminderHelper.isDailyReminderEnabled()) {
                dailyReminderPref.setChecked(false);
                final Calendar calendar = DailyReminderHelper.getDailyReminderTime();
                final TimePickerDialog picker = TimePickerDialog.newInstance(this,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
                picker.setThemeDark(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("dark_theme", false));
                final FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.add(picker, "time");
                ft.commitAllowingStateLoss();
            } else {
                DailyReminderHelper.saveDailyReminder(false, 0, 0);
            }
        }

        return true;
    }

    void restoreBackup() {
        if (PreferenceManager.getDefaultSharedPreferences(getContext())
                .getLong("lastRestoreTime", 0L) + 120000L < System.currentTimeMillis()) {
            new RestoreDialog().showAllowingStateLoss(getFragmentManager(), RestoreDialog.TAG);
        } else {
            MessageDialog.newInstanceWithResource(R.string.restore_timeout_message).showAllowingStateLoss(getFragmentManager(), "RestoreTimeout");
        }
    }

    void showStoragePermissionDenied() {
        Toast.makeText(getContext(), R.string.external_storage_denied, Toast.LENGTH_LONG).show();
    }

    void showPermissionRationale(PermissionCallback callback) {
        EntityUtils.showPermissionDialog(getContext(), R.string.restore_permission_explain, callback);
    }

    void showStoragePermissionNeverAsk() {
        EntityUtils.showSettingsDialog(getContext(), R.string.external_storage_denied_never_ask);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        StoragePermissionHelper.onStoragePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onRequestFinished(boolean isSuccess, boolean isAuthExpired, String[] errorMessageArray) {
        if (!isSuccess) {
            getPrefManager().findPreference(AppPreferences.ANALYTICS_KEY).setEnabled(false);
            getPrefManager().findPreference(AppPreferences.LANGUAGE_KEY).setEnabled(false);
            getPrefManager().findPreference(AppPreferences.SHARE_DATA_ITEM_KEY).setEnabled(false);
            getPrefManager().findPreference(AppPreferences.SHARE_KEY).setEnabled(false);
            if (FinmonitorApp.instance.isLoggedIn() && isAuthExpired) {
                if (errorMessageArray != null && errorMessageArray.length > 0) {
                    accountPref.setSummary(getString(R.string.premium_at, FinmonitorApp.instance.getAccountName(), errorMessageArray[0]));
                }
            }
        }
    }

    @Override
    public void onConfirmed(Bundle args) {
        final String type = args.getString("DELETE_REQUEST_TYPE");
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "LOGOUT_REQUEST":
                    AppEventsLogger.newLogger(getContext()).logEvent("logout");
                    ProgressDialogFragment.showLoading(getFragmentManager());
                    getSpiceManager().execute(new LogoutRequest(), LogoutRequest.TAG, -1L, logoutListener);
                    break;
                case "CLEAR_DATA_REQUEST":
                    AppEventsLogger.newLogger(getContext()).logEvent("clearData");
                    ProgressDialogFragment.showLoading(getFragmentManager());
                    getSpiceManager().execute(new FetchListRequest(), FetchListRequest.TAG, -1L, clearDataListener);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        DailyReminderHelper.saveDailyReminder(true, hourOfDay, minute);
        dailyReminderPref.setSummary(DailyReminderHelper.formatReminderTime(getActivity()));
        dailyReminderPref.setChecked(true);
    }

    private final PendingRequestCallback<Boolean> logoutListener = new PendingRequestCallback<Boolean>() {
        @Override
        public void onRequestSuccess(Boolean isRemoved) {
            AppPreferences.setMainActivityOpened(false);
            restartToStart();
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            AppPreferences.setMainActivityOpened(false);
            restartToStart();
        }

        @Override
        public void onNotFound() {
        }
    };

    private final PendingRequestCallback<DataList> clearDataListener = new PendingRequestCallback<DataList>() {
        @Override
        public void onRequestSuccess(DataList clearDataResult) {
            ProgressDialogFragment.dismissQuietly(getFragmentManager());
            Toast.makeText(getActivity(), R.string.clear_data_complete, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            ProgressDialogFragment.dismissQuietly(getFragmentManager());
            Toast.makeText(getActivity(), R.string.request_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNotFound() {
        }
    };

    void restartToStart() {
        if (isAdded()) {
            getActivity().finish();
            FinmonitorApp.instance.startActivityAsRoot(getActivity(), StartActivity.class);
        }
    }
}
