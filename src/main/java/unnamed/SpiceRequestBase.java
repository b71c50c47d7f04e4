package unnamed;

import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.billing.BillingExeption;
import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * A request for owners of the full version: it asks the bound app-store billing service for the "fullversion"
 * purchase (keeping its data and signature) and runs only if it is owned; otherwise it fails with a BillingExeption.
 */
public abstract class SpiceRequestBase<RESULT> extends ProgressTask<RESULT> {
    private static final String BILLING_DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    /**
     * Transaction code of getPurchases, the fourth method of the billing interface.
     */
    private static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;

    protected final Object billingService;
    /** The purchase data of the full version. */
    protected String androidId;
    /** The signature of the purchase data. */
    protected String callface;

    public SpiceRequestBase(Class<RESULT> resultType, Object billingService) {
        super(resultType);
        this.billingService = billingService;
        setCacheMode(null);
    }

    @Override
    public final RESULT loadData() throws OperationApplicationException, RemoteException, BillingExeption,
            GoogleAuthException, IOException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        return execute();
    }

    /**
     * Checks the purchase and runs the request on the calling thread.
     */
    public RESULT execute() throws OperationApplicationException, RemoteException, BillingExeption,
            GoogleAuthException, IOException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        // The purchase is read before every run, so executeRequest can use androidId and callface.
        readPurchase();
        return executeRequest();
    }

    protected abstract RESULT executeRequest() throws OperationApplicationException, RemoteException, BillingExeption,
            GoogleAuthException, IOException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException;

    private void readPurchase() throws RemoteException, BillingExeption {
        if (!(billingService instanceof IBinder)) {
            throw new BillingExeption(true, null);
        }
        // In-app purchases with no continuation token: only the first page of results is searched.
        Bundle purchases = callBilling((IBinder) billingService, GET_PURCHASES, "inapp", null);
        // 0 is the billing OK code; a missing code counts as failure through the -1 default.
        if (purchases == null || purchases.getInt("RESPONSE_CODE", -1) != 0) {
            throw new BillingExeption(true, null);
        }
        ArrayList<String> items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> data = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The three lists are parallel: one index gives the product, its data and its signature. A
        // missing or short list counts as not owned.
        int index = items != null ? items.indexOf("fullversion") : -1;
        if (index < 0 || data == null || signatures == null || index >= data.size() || index >= signatures.size()) {
            throw new BillingExeption(false, null);
        }
        androidId = data.get(index);
        callface = signatures.get(index);
    }

    /**
     * One call of the app store's billing service (API version 3) for this app: the call's own arguments (strings,
     * or a Bundle) follow the version and the package name; answers the Bundle it returns.
     */
    public static Bundle callBilling(IBinder billing, int code, Object... arguments) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Order must match what the service reads: token, API version 3, package name, then
            // the call's own arguments.
            request.writeInterfaceToken(BILLING_DESCRIPTOR);
            request.writeInt(3);
            request.writeString(FinmonitorApp.instance.getPackageName());
            for (Object argument : arguments) {
                if (argument instanceof Bundle) {
                    // A Bundle goes as a non-null marker 1 and then its contents; a null argument
                    // is written as a null string.
                    request.writeInt(1);
                    ((Bundle) argument).writeToParcel(request, 0);
                } else {
                    request.writeString((String) argument);
                }
            }
            billing.transact(code, request, reply, 0);
            // Rethrows an exception the service wrote back; after it, a 0 marker means a null
            // Bundle.
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            // Both parcels are recycled even when transact throws.
            reply.recycle();
            request.recycle();
        }
    }
}
