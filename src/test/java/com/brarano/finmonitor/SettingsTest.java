package com.brarano.finmonitor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toolbar;

import com.android.vending.billing.InAppBillingService;
import com.brarano.finmonitor.activity.AddOperationActivity;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.activity.pincode.CheckPinCodeActivity;
import com.brarano.finmonitor.appwidget.action.ActionsWidget;
import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import unnamed.AppContext;
import unnamed.EntityUtils;
import unnamed.PasscodePrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings from the drawer: general preferences, the daily reminder, the passcode (PIN or pattern) and its uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void resetStore() {
        InAppBillingService.setPurchased(null);
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageIsSavedShownAndApplied() {
        Activity main = AppLauncher.openFromDrawer(R.string.settings);
        Preference language = click(main, R.string.pref_language);
        choose("English");

        assertEquals("en", prefs().getString("language", null));
        assertEquals("English", language.getSummary());
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("en", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(main.isDestroyed()); // recreated in the new language
    }

    @Test
    public void darkThemeIsSavedAndApplied() {
        Activity main = AppLauncher.openFromDrawer(R.string.settings);
        assertTrue(((CheckBoxPreference) click(main, R.string.pref_dark_theme)).isChecked());

        assertTrue(prefs().getBoolean("dark_theme", false));
        assertTrue(main.isDestroyed()); // recreated in the dark theme
        Activity again = AppLauncher.start();
        assertEquals(again.getColor(R.color.bg_color_dark),
                ((ColorDrawable) again.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void firstDaysOfWeekAndMonthAreShownAndSetThePeriods() {
        Activity main = AppLauncher.openFromDrawer(R.string.settings);
        Preference week = click(main, R.string.pref_first_day_of_week);
        choose("Monday");
        Preference month = click(main, R.string.pref_first_day_of_month);
        choose("10");

        assertEquals("Monday", week.getSummary());
        assertEquals("10", month.getSummary());
        Calendar[] thisWeek = EntityUtils.getPeriodRange(AppContext.getTodayStart(), "1");
        assertEquals(Calendar.MONDAY, thisWeek[0].get(Calendar.DAY_OF_WEEK));
        assertEquals(Calendar.SUNDAY, thisWeek[1].get(Calendar.DAY_OF_WEEK));
        Calendar[] thisMonth = EntityUtils.getPeriodRange(AppContext.getTodayStart(), "3");
        assertEquals(10, thisMonth[0].get(Calendar.DAY_OF_MONTH));
        assertEquals(9, thisMonth[1].get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void startPageOpensAtTheNextStart() {
        Activity main = AppLauncher.openFromDrawer(R.string.settings);
        Preference startPage = click(main, R.string.pref_start_page);
        choose(main.getString(R.string.operations));
        assertEquals(main.getString(R.string.operations), startPage.getSummary());

        Activity again = AppLauncher.start();
        assertEquals(main.getString(R.string.operations), ((Toolbar) again.findViewById(R.id.toolBar)).getTitle().toString());
    }

    @Test
    public void dailyReminderIsTurnedOffAndOnAtAChosenTime() {
        prefs().edit().putString("accountName", "user@example.com").apply();
        Activity main = AppLauncher.openFromDrawer(R.string.settings);
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));

        CheckBoxPreference reminder = (CheckBoxPreference) click(main, R.string.pref_daily_reminder);
        assertFalse(reminder.isChecked());
        assertNull(alarms.peekNextScheduledAlarm());

        click(main, R.string.pref_daily_reminder);
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        time.setHour(7);
        time.setMinute(30);
        ((AlertDialog) picker).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(reminder.isChecked());
        assertEquals("7:30 AM", reminder.getSummary().toString());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void pinIsEnteredTwiceThenAskedAtTheNextStartAndRemoved() throws Exception {
        Activity main = openSecurity();
        click(main, R.string.pref_passcode_lock);
        Intent create = shadowOf(main).getNextStartedActivity();
        Activity pin = open(create);
        enterPin(pin, "1234");
        enterPin(pin, "4321");
        assertEquals(main.getString(R.string.pin_mismatch), prompt(pin));
        assertFalse(pin.isFinishing());
        enterPin(pin, "1234");
        enterPin(pin, "1234");
        deliver(main, create, pin);
        assertTrue(PasscodePrefs.isPasscodeLocked());

        // the next start asks for the PIN: a wrong one is refused, the right one opens the app
        Activity start = open(launchIntent());
        Intent gate = shadowOf(start).getNextStartedActivity();
        Activity check = open(gate);
        enterPin(check, "0000");
        assertEquals(main.getString(R.string.pin_wrong), prompt(check));
        assertFalse(check.isFinishing());
        enterPin(check, "1234");
        assertTrue(passGate(start, gate, check) instanceof MainActivity);

        // removing it asks for it once more, then the app opens without it
        main = openSecurityPastGate("1234");
        click(main, R.string.pref_passcode_lock);
        Intent remove = shadowOf(main).getNextStartedActivity();
        check = open(remove);
        enterPin(check, "1234");
        deliver(main, remove, check);
        assertFalse(PasscodePrefs.isPasscodeLocked());
        assertTrue(AppLauncher.start() instanceof MainActivity);
    }

    @Test
    public void patternIsDrawnTwiceThenAskedAtTheNextStartAndRemoved() throws Exception {
        Activity main = openSecurity();
        click(main, R.string.pref_passcode_lock_type);
        choose("Pattern");
        click(main, R.string.pref_passcode_lock);
        Intent create = shadowOf(main).getNextStartedActivity();
        Activity pattern = open(create);
        draw(pattern, 0, 1, 2, 5);
        draw(pattern, 0, 1, 2, 8);
        assertTrue(AppLauncher.visibleTexts(pattern.getWindow().getDecorView()).contains(main.getString(R.string.lockpattern_mismatch)));
        draw(pattern, 0, 1, 2, 5);
        draw(pattern, 0, 1, 2, 5);
        deliver(main, create, pattern);
        assertTrue(PasscodePrefs.isPasscodeLocked());

        Activity start = open(launchIntent());
        Intent gate = shadowOf(start).getNextStartedActivity();
        Activity check = open(gate);
        assertTrue(check instanceof LockPatternActivity);
        draw(check, 0, 3, 6, 7);
        assertFalse(check.isFinishing());
        draw(check, 0, 1, 2, 5);
        assertTrue(passGate(start, gate, check) instanceof MainActivity);

        main = openSecurityPastGate("pattern");
        click(main, R.string.pref_passcode_lock);
        Intent remove = shadowOf(main).getNextStartedActivity();
        check = open(remove);
        draw(check, 0, 1, 2, 5);
        deliver(main, remove, check);
        assertFalse(PasscodePrefs.isPasscodeLocked());
    }

    @Test
    public void protectedWidgetGoesThroughThePasscode() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widgetId = widgets.createWidget(ActionsWidget.class, R.layout.actions_widget);
        Activity main = openSecurity();
        assertFalse(click(main, R.string.pref_protect_widget).isEnabled()); // only with a passcode
        setPin(main, "1234");
        assertTrue(((CheckBoxPreference) click(main, R.string.pref_protect_widget)).isChecked());

        widgets.getViewFor(widgetId).findViewById(R.id.btn_add_expense).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent fromWidget = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity start = open(fromWidget);
        Intent gate = shadowOf(start).getNextStartedActivity();
        Activity check = open(gate);
        assertTrue(check instanceof CheckPinCodeActivity);
        enterPin(check, "1234");
        Activity editor = passGate(start, gate, check);
        assertTrue(editor instanceof AddOperationActivity);
        assertEquals(0, editor.getIntent().getIntExtra("TYPE_ARGS", -1));
    }

    @Test
    public void fingerprintIsOfferedOnlyWithAPasscodeAndThePremium() throws Exception {
        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        // free: shown as a full-version feature, and still closed once a PIN is set
        Activity main = openSecurity();
        Preference fingerprint = find(main, R.string.pref_fingerprint);
        assertFalse(fingerprint.isEnabled());
        assertEquals(main.getString(R.string.premium_version), fingerprint.getSummary());
        setPin(main, "1234");
        assertFalse(fingerprint.isEnabled());
        click(main, R.string.pref_fingerprint);
        assertFalse(PasscodePrefs.isFingerprint());

        // paid: offered once the passcode is set, and then it unlocks the app at the start
        PremiumTest.installBillingService();
        InAppBillingService.setPurchased("fullversion");
        main = openSecurityPastGate("1234");
        Preference paid = find(main, R.string.pref_fingerprint);
        await(paid::isEnabled);
        assertNull(paid.getSummary());
        click(main, R.string.pref_fingerprint);
        assertTrue(PasscodePrefs.isFingerprint());

        Activity start = open(launchIntent());
        Intent gate = shadowOf(start).getNextStartedActivity();
        Activity check = open(gate);
        assertEquals(View.VISIBLE, check.findViewById(R.id.pin_fingerprint).getVisibility());
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(passGate(start, gate, check) instanceof MainActivity);
    }

    @Test
    public void shortOrCancelledPinLeavesTheLockOff() throws Exception {
        Activity main = openSecurity();
        CheckBoxPreference lock = (CheckBoxPreference) click(main, R.string.pref_passcode_lock);
        Intent create = shadowOf(main).getNextStartedActivity();
        Activity pin = open(create);
        enterPin(pin, "12");
        assertEquals(main.getString(R.string.pin_too_short, 4), ((EditText) pin.findViewById(R.id.pin_input)).getError());
        assertEquals(main.getString(R.string.pin_enter_new), prompt(pin));
        pin.onBackPressed();
        deliver(main, create, pin);

        assertFalse(lock.isChecked());
        assertFalse(PasscodePrefs.isPasscodeLocked());
        assertTrue(AppLauncher.start() instanceof MainActivity);
    }

    // --- driving the screens

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Opens Settings → Security from the drawer. */
    static Activity openSecurity() {
        Activity main = AppLauncher.openFromDrawer(R.string.settings);
        click(main, R.string.pref_security);
        return main;
    }

    /** Starts the app past its passcode (a PIN, or "pattern" for the pattern 1-2-3-6) and opens Settings → Security. */
    static Activity openSecurityPastGate(String passcode) throws Exception {
        Activity start = open(launchIntent());
        Intent gate = shadowOf(start).getNextStartedActivity();
        assertNotNull("no passcode asked", gate);
        Activity check = open(gate);
        if ("pattern".equals(passcode)) {
            draw(check, 0, 1, 2, 5);
        } else {
            enterPin(check, passcode);
        }
        Activity main = passGate(start, gate, check);
        ListView drawer = main.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (main.getString(R.string.settings).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.string.pref_security);
        return main;
    }

    /** Sets a PIN from the Security screen: it is entered twice. */
    static void setPin(Activity main, String code) throws Exception {
        click(main, R.string.pref_passcode_lock);
        Intent create = shadowOf(main).getNextStartedActivity();
        Activity pin = open(create);
        enterPin(pin, code);
        enterPin(pin, code);
        deliver(main, create, pin);
    }

    static Preference find(Activity activity, int titleRes) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Preference preference = (Preference) list.getItemAtPosition(i);
            if (activity.getString(titleRes).equals(String.valueOf(preference.getTitle()))) {
                return preference;
            }
        }
        throw new AssertionError("no preference " + activity.getString(titleRes));
    }

    /** Taps the preference with the title in the shown settings list. */
    static Preference click(Activity activity, int titleRes) {
        ListView list = activity.findViewById(android.R.id.list);
        Preference preference = find(activity, titleRes);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    /** Picks the entry in the list dialog that a list preference opened. */
    static void choose(String entry) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void deliver(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the passcode screen's result to StartActivity and follows where it goes. */
    static Activity passGate(Activity start, Intent gate, Activity check) {
        deliver(start, gate, check);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertNotNull("the gate did not open", next);
        return AppLauncher.follow(next);
    }

    static void enterPin(Activity screen, String pin) {
        ((EditText) screen.findViewById(R.id.pin_input)).setText(pin);
        screen.findViewById(R.id.pin_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String prompt(Activity screen) {
        return ((TextView) screen.findViewById(R.id.pin_prompt)).getText().toString();
    }

    /** Draws a pattern with one stroke through the dots (0..8, row by row) of the lock-pattern screen's grid. */
    static void draw(Activity screen, int... dots) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View grid = root.getChildAt(1);
        float cell = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = (grid.getWidth() - 3 * cell) / 2 + (dots[i] % 3 + 0.5f) * cell;
            float y = (grid.getHeight() - 3 * cell) / 2 + (dots[i] / 3 + 0.5f) * cell;
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the screen shows what the background request brought. */
    static void await(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the screen did not update", shown.getAsBoolean());
    }
}
