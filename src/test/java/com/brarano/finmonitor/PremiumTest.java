package com.brarano.finmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.SmsConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The premium offer and purchase through the app store's billing service, and the premium gates. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private static final int[] DATA_GATES = {R.string.pref_restore, R.string.pref_clear_data, R.string.pref_data_sync,
            R.string.sms_reading_title};

    /** Puts the app store's billing service (the stand-in) on the device, where the app binds it. */
    static void installBillingService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName(SmsConstants.servicePackage, InAppBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(SmsConstants.serviceAction));
        Intent bind = new Intent(SmsConstants.serviceAction).setPackage(SmsConstants.servicePackage);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, new InAppBillingService().onBind(bind));
    }

    @After
    public void resetStore() {
        InAppBillingService.setPurchased(null);
        InAppBillingService.setOffer(null, null, null);
    }

    @Test
    public void premiumDialogShowsTheStoreOfferAndBuyDoesNotComplete() throws Exception {
        installBillingService();
        InAppBillingService.setOffer("fullversion", "$2.99", "All features, no limits");
        Activity main = AppLauncher.openFromDrawer(R.string.buy_full_version);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView price = dialog.findViewById(R.id.premium_price);
        SettingsTest.await(() -> price.getText().length() > 0);
        assertEquals("$2.99", price.getText().toString());
        assertEquals("All features, no limits", ((TextView) dialog.findViewById(R.id.premium_info)).getText().toString());

        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        SettingsTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());

        // nothing was bought: the app stays free
        Activity settings = AppLauncher.openFromDrawer(R.string.settings);
        Preference restore = SettingsTest.find(settings, R.string.pref_restore);
        SettingsTest.await(() -> !restore.isEnabled());
    }

    @Test
    public void premiumGatesAreClosedByDefaultAndOpenWhenTheStoreSaysPaid() throws Exception {
        // no store on the device, then a store where the full version was not bought: closed
        Activity settings = AppLauncher.openFromDrawer(R.string.settings);
        assertGates(settings, false);
        installBillingService();
        settings = AppLauncher.openFromDrawer(R.string.settings);
        Preference restore = SettingsTest.find(settings, R.string.pref_restore);
        SettingsTest.await(() -> !restore.isEnabled());
        assertGates(settings, false);

        // bought: open, and they stay open once the store has answered
        InAppBillingService.setPurchased("fullversion");
        settings = AppLauncher.openFromDrawer(R.string.settings);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertGates(settings, true);
        SettingsTest.click(settings, R.string.pref_data_sync);
        assertTrue(AppLauncher.visibleTexts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.pref_auto_sync)));
    }

    private static void assertGates(Activity settings, boolean open) {
        for (int gate : DATA_GATES) {
            assertEquals(settings.getString(gate), open, SettingsTest.find(settings, gate).isEnabled());
        }
    }
}
