// Stand-in for the billing SDK: product details come from a table that is empty by default, so a
// lookup fails; every purchase fails (unpaid). Only a test may fill the table.
// Answers are posted to the main thread.
package com.idsky.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Idsky {

    public interface PaymentListener {
        void onSuccess(String msg);

        void onFail(String msg);
    }

    public interface PurchaseCallback {
        void onPurchaseSucceeded(String identifier);

        void onPurchaseFailed(String identifier, String errorMessage);
    }

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();

    // test side: adds a product the store knows
    public static synchronized void putProduct(String id, String price, String currencyCode, long priceMicros) {
        try {
            products.put(id, new JSONObject().put("productId", id).put("price", price)
                    .put("price_currency_code", currencyCode).put("price_amount_micros", priceMicros));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // test side: back to an empty table
    public static synchronized void reset() {
        products.clear();
    }

    public static void getProductFromGoogle(Activity activity, ArrayList<String> ids, final PaymentListener listener) {
        final JSONArray found = new JSONArray();
        synchronized (Idsky.class) {
            for (String id : ids)
                if (products.containsKey(id))
                    found.put(products.get(id));
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (found.length() > 0)
                    listener.onSuccess(found.toString());
                else
                    listener.onFail("no product details");
            }
        });
    }

    public static void purchaseProduct(Activity activity, final String identifier, int payId, float price, final PurchaseCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPurchaseFailed(identifier, "not paid");
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
