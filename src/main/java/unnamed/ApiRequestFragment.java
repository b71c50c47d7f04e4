/*
 * Runs one billing request whenever the API service binder connects and turns each outcome into
 * one call to onRequestFinished. The binder starts in onStart with this fragment as its listener
 * and stops in onStop. Connection errors, failures and success each map to fixed success and
 * retriable flags. Subclasses override only onRequestFinished, because the listener methods are
 * final.
 */
package unnamed;

import com.brarano.finmonitor.core.billing.BillingExeption;
import com.brarano.finmonitor.core.network.ApiService;
import com.octo.android.robospice.persistence.exception.SpiceException;

public abstract class ApiRequestFragment extends AnimatedToolbarFragment implements RequestListener2<Void>, SpiceServiceBinder2.Callback {
    private SpiceServiceBinder2 spiceManager = new SpiceServiceBinder2(ApiService.class);

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.setListener(this);
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.stop();
        }

        super.onStop();
    }

    protected SpiceServiceBinder2 getSpiceManager() {
        return spiceManager;
    }

    @Override
    public final void onServiceConnected(Object service) {
        // Every connection starts a new BillingRequest under its fixed cache key.
        spiceManager.execute(new BillingRequest(service), BillingRequest.CACHE_KEY, 0, this);
    }

    @Override
    public final void onServiceError(int errorCode) {
        // A service error is reported as failed and not retriable, with no details.
        onRequestFinished(false, false, null);
    }

    @Override
    public final void onRequestFailure(SpiceException spiceException) {
        boolean retriable = false;
        String[] port = null;
        // Only a BillingExeption cause supplies the retriable flag and the details array; any
        // other failure gives false and null.
        if (spiceException.getCause() instanceof BillingExeption) {
            BillingExeption cause = (BillingExeption) spiceException.getCause();
            retriable = cause.failed;
            port = cause.details;
        }
        onRequestFinished(false, retriable, port);
    }

    @Override
    public final void onRequestSuccess(Void unused) {
        // Success is always reported as retriable with null details.
        onRequestFinished(true, true, null);
    }

    protected void onRequestFinished(boolean success, boolean retriable, String[] port) {
        //do nothing
    }
}
