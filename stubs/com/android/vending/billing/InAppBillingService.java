/*
 * Stand-in for the app store's in-app billing service (action com.android.vending.billing.InAppBillingService.BIND
 * in package com.android.vending), which the app binds for the premium check, the offer and the purchase.
 * It is not declared in the app's manifest: only a test registers and binds it. It answers as a store for a user
 * who has not paid: no purchases, and a purchase cannot be started. Only a test's own call of setPurchased or
 * setOffer changes its answers.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends Service {
    public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static String purchasedSku;
    private static String offerSku;
    private static String offerPrice;
    private static String offerDescription;

    /** For tests only: makes the store answer that the user owns the product (null: owns nothing). */
    public static synchronized void setPurchased(String sku) {
        purchasedSku = sku;
    }

    /** For tests only: makes the store offer the product at the price, with the description (null sku: no offer). */
    public static synchronized void setOffer(String sku, String price, String description) {
        offerSku = sku;
        offerPrice = price;
        offerDescription = description;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != GET_SKU_DETAILS && code != GET_BUY_INTENT && code != GET_PURCHASES) {
                    // Other codes, such as isBillingSupported or consumePurchase, fall to Binder,
                    // which answers false for a code it does not know; the store answers these
                    // calls.
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface(DESCRIPTOR);
                data.readInt(); // API version
                data.readString(); // package name
                String type = data.readString();
                Bundle result;
                if (code == GET_SKU_DETAILS) {
                    Bundle query = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                    result = skuDetails(query.getStringArrayList("ITEM_ID_LIST"));
                } else if (code == GET_BUY_INTENT) {
                    // the stand-in sells nothing: no purchase flow can start
                    result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                } else {
                    result = purchases("inapp".equals(type));
                }
                reply.writeNoException();
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
                return true;
            }
        };
    }

    private static synchronized Bundle skuDetails(ArrayList<String> skus) {
        ArrayList<String> details = new ArrayList<>();
        if (skus != null && offerSku != null && skus.contains(offerSku)) {
            try {
                details.add(new JSONObject().put("productId", offerSku).put("type", "inapp")
                        .put("price", offerPrice).put("description", offerDescription).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    private static synchronized Bundle purchases(boolean inApp) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (inApp && purchasedSku != null) {
            try {
                items.add(purchasedSku);
                data.add(new JSONObject().put("orderId", "test." + purchasedSku).put("productId", purchasedSku)
                        .put("purchaseState", 0).toString());
                // The store signs each purchase's data; this stub leaves the signature empty.
                signatures.add("");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
