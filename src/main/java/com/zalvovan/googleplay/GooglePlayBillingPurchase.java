package com.zalvovan.googleplay;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store gave it: its original JSON and the store's signature of it.
 */
class GooglePlayBillingPurchase {
    private final Purchase purchase;

    GooglePlayBillingPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    JSONObject encodeToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("originalJson", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
