/* Stand-in for the store billing library's server side, the store itself (see a_2). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The store behind the billing stand-in. Its products are those registered here, as a store's
 * console would; no payment is ever taken, so nothing is owned unless a test's own call records
 * it. A purchase carries no signature: there is no store key to sign with.
 */
public final class StandInStore {
    static final Map<String, f_2> products = Collections.synchronizedMap(new LinkedHashMap<>());
    static final Map<String, Owned> owned = Collections.synchronizedMap(new LinkedHashMap<>());

    static final class Owned {
        final String productId;
        final String productType;
        final String purchaseToken;
        boolean acknowledged;

        Owned(String productId, String productType, String purchaseToken) {
            this.productId = productId;
            this.productType = productType;
            this.purchaseToken = purchaseToken;
        }

        Purchase toPurchase() {
            JSONObject json = new JSONObject();
            try {
                json.put("productId", productId);
                json.put("purchaseToken", purchaseToken);
                json.put("purchaseState", 1);
                json.put("acknowledged", acknowledged);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new Purchase(json.toString(), "");
        }
    }

    private StandInStore() {
    }

    /** Registers a product ("inapp" or "subs") with its title and displayed price. */
    public static void registerProduct(String productId, String productType, String title, String price) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("type", productType);
            json.put("title", title);
            json.put("price", price);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        products.put(productId, new f_2(productId, productType, json.toString()));
    }

    /** For tests only: records a registered product as owned and returns its purchase token. */
    public static String recordOwnedPurchase(String productId) {
        f_2 product = products.get(productId);
        String token = UUID.randomUUID().toString();
        owned.put(token, new Owned(productId, product.productType, token));
        return token;
    }

    public static void clear() {
        products.clear();
        owned.clear();
    }
}
