package unnamed;

import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.billing.BillingExeption;
import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * A server request run for owners of the full version only: through the request service, or at once with execute().
 */
public class ApiRequest<RESULT> extends SpiceRequestBase<RESULT> {
    /**
     * The wrapped request. Its result type is handed to the base class in the constructor.
     */
    private final GoogleApiRequest<RESULT, ?> request;

    public ApiRequest(Object billingService, GoogleApiRequest<RESULT, ?> request) {
        super(request.getResultType(), billingService);
        this.request = request;
    }

    /** Without a billing service to ask (the device registration after login), the paid login's mark "prefIsPu" is the proof. */
    @Override
    public RESULT execute() throws OperationApplicationException, RemoteException, BillingExeption,
            GoogleAuthException, IOException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        // Both conditions are needed. A missing billing service without the mark still goes
        // through the base class's check.
        if (billingService == null && PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance).getBoolean("prefIsPu", false)) {
            return executeRequest();
        }
        // Otherwise the base class decides, asking the billing service.
        return super.execute();
    }

    @Override
    protected RESULT executeRequest() throws OperationApplicationException, RemoteException, BillingExeption,
            GoogleAuthException, IOException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        // Runs the wrapped request directly on the calling thread and returns its result.
        return request.loadData();
    }
}
