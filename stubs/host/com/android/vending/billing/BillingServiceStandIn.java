// Host-side stand-in for the store app's billing service binder: getPurchases answers
// RESPONSE_CODE 0 with the skus it holds as owned (none by default).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final ArrayList<String> owned = new ArrayList<>();

    public synchronized void addOwnedSku(String sku) {
        owned.add(sku);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return b;
    }
}
