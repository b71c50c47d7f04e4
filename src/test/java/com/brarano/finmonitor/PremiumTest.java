package com.brarano.finmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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

/** The premium offer and purchase through the app store's billing service. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /** Puts the app store's billing service (the stand-in) on the device, where the app binds it. */
    static void installBillingService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName(SmsConstants.servicePackage, InAppBillingService.class.getName());
        // The package manager must list the billing component and its intent filter, or the app's
        // bind for this action and package finds no service.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(SmsConstants.serviceAction));
        Intent bind = new Intent(SmsConstants.serviceAction).setPackage(SmsConstants.servicePackage);
        // Binding this exact intent hands the app the binder of this InAppBillingService object,
        // so the offer set in the test is what the app reads.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, new InAppBillingService().onBind(bind));
    }

    @After
    public void resetStore() {
        // Offer and purchase are held statically, so they would carry into the next test unless
        // cleared here.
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
        // The price arrives from the billing service asynchronously, so wait until the text view
        // is filled before reading it.
        AppLauncher.idle(() -> price.getText().length() > 0, 500);
        assertEquals("$2.99", price.getText().toString());
        assertEquals("All features, no limits", ((TextView) dialog.findViewById(R.id.premium_info)).getText().toString());

        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(() -> ShadowToast.getTextOfLatestToast() != null, 500);
        // Buy ends in the billing-unavailable toast; no purchase is recorded.
        assertEquals(main.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());

        // nothing was bought: the app stays free, and the rates refresh says it needs the full version
        Activity rates = AppLauncher.openFromDrawer(R.string.currency_rate);
        String required = rates.getString(R.string.required_full_version);
        AppLauncher.idle(() -> AppLauncher.visibleTexts(rates.getWindow().getDecorView()).contains(required), 500);
        assertTrue(AppLauncher.visibleTexts(rates.getWindow().getDecorView()).contains(required));
    }
}
