/*
 * Wraps one product-details object and turns it into JSON by parsing the string its a() returns; a
 * parse failure prints the trace and gives an empty JSON object.
 */
package com.zalvovan.googleplay;

import com.android.billingclient.api.f_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gave them.
 */
class GooglePlayBillingSkuDetails {
    private final f_2 productDetails;

    private GooglePlayBillingSkuDetails(f_2 productDetails) {
        this.productDetails = productDetails;
    }

    static GooglePlayBillingSkuDetails create(f_2 productDetails) {
        return new GooglePlayBillingSkuDetails(productDetails);
    }

    JSONObject encodeToJson() {
        try {
            return new JSONObject(productDetails.a());
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
