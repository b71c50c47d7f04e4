package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.brarano.finmonitor.core.billing.BillingExeption;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the bound app-store billing service for the offer of the full version: its price and description.
 */
public class PremiumRequest extends ProgressTask<String[]> {
    public static final String CACHE_KEY = "premium";
    /**
     * The billing service call for product details is sent as this transaction code.
     */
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
        // Without a bound binder, no query is possible.
        if (!(billingService instanceof IBinder)) {
            throw new BillingExeption(true, null);
        }
        ArrayList<String> skus = new ArrayList<>();
        skus.add("fullversion");
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = SpiceRequestBase.callBilling((IBinder) billingService, GET_SKU_DETAILS, "inapp", query);
        // A missing answer, or a response code other than 0, fails the request. A missing code
        // reads as -1.
        if (details == null || details.getInt("RESPONSE_CODE", -1) != 0) {
            throw new BillingExeption(true, null);
        }
        // Both entries stay null when the list holds no "fullversion" product.
        String[] offer = new String[2];
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list != null) {
            for (String json : list) {
                JSONObject product = new JSONObject(json);
                // If the product is listed more than once, the last entry wins.
                if ("fullversion".equals(product.optString("productId"))) {
                    // The null fallback keeps a missing field null rather than an empty string.
                    offer[0] = product.optString("price", null);
                    offer[1] = product.optString("description", null);
                }
            }
        }
        return offer;
    }
}
