/*
 * Reports premium status as app events. A success logs "premium". A failure logs "free" only when
 * its cause is a BillingExeption whose failed flag is false.
 */
package unnamed;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.billing.BillingExeption;
import com.facebook.appevents.AppEventsLogger;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class PremiumStatusListener implements RequestListener2<Void> {
    @Override
    public void onRequestSuccess(Void aBoolean) {
        AppEventsLogger logger = AppEventsLogger.newLogger(FinmonitorApp.instance);
        logger.logEvent("premium");
    }

    @Override
    public void onRequestFailure(SpiceException throwable) {
        // Any other failure cause, or a BillingExeption with failed set to true, logs nothing.
        if (throwable.getCause() instanceof BillingExeption &&
                !((BillingExeption) throwable.getCause()).failed)
            AppEventsLogger.newLogger(FinmonitorApp.instance).logEvent("free");
    }
}
