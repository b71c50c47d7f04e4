/*
 * Stand-in for Facebook's AppEventsLogger (analytics): events, purchases and the push token go to
 * the device log only; nothing is sent anywhere. b(token) is the obfuscated name the app calls to
 * hand over the push registration token.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    /**
     * The context goes unused here, unlike the library's logger.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.d(TAG, "event " + eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, "purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }

    /** Takes the push registration token. */
    public static void b(String registrationId) {
        Log.d(TAG, "push token " + (registrationId != null ? "set" : "cleared"));
    }
}
