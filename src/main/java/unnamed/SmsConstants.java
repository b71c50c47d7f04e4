package unnamed;

import android.net.Uri;

/**
 * Outside addresses the app uses: the SMS inbox, and the app store's billing service it binds for the premium check.
 */
public class SmsConstants {
    public static final Uri smsInboxUri = Uri.parse("content://sms/inbox");
    /**
     * The action and the package together name the billing service explicitly for the bind.
     */
    public static final String serviceAction = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String servicePackage = "com.android.vending";
    public static final String PURCHASE_SOURCE = "Google Play";
}
