package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.billing.BillingExeption;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the bound app-store billing service for the offer of the full version: its price and description.
 */
public class PremiumRequest extends ProgressTask<String[]> {
    public static final String CACHE_KEY = "premium";
    private static final String BILLING_DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;

    private final Object billingService;

    public PremiumRequest(Object billingService) {
        super(String[].class);
        this.billingService = billingService;
        setCacheMode(null);
    }

    /**
     * @return the price ([0]) and the description ([1]) of the full version, null when the store does not offer it
     */
    @Override
    public String[] loadData() throws RemoteException, BillingExeption, JSONException {
        if (!(billingService instanceof IBinder)) {
            throw new BillingExeption(true, null);
        }
        ArrayList<String> skus = new ArrayList<>();
        skus.add("fullversion");
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = getSkuDetails((IBinder) billingService, query);
        if (details == null || details.getInt("RESPONSE_CODE", -1) != 0) {
            throw new BillingExeption(true, null);
        }
        String[] offer = new String[2];
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list != null) {
            for (String json : list) {
                JSONObject product = new JSONObject(json);
                if ("fullversion".equals(product.optString("productId"))) {
                    offer[0] = product.optString("price", null);
                    offer[1] = product.optString("description", null);
                }
            }
        }
        return offer;
    }

    private static Bundle getSkuDetails(IBinder billing, Bundle query) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(BILLING_DESCRIPTOR);
            request.writeInt(3);
            request.writeString(FinmonitorApp.instance.getPackageName());
            request.writeString("inapp");
            request.writeInt(1);
            query.writeToParcel(request, 0);
            billing.transact(GET_SKU_DETAILS, request, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }
}
