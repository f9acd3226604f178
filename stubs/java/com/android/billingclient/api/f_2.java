/* Stand-in for the store billing library, under the name the code calls (see a_2). */
package com.android.billingclient.api;

/** A product's details as the store gives them: a() their JSON. */
public final class f_2 {
    final String productId;
    final String productType;
    private final String json;

    f_2(String productId, String productType, String json) {
        this.productId = productId;
        this.productType = productType;
        this.json = json;
    }

    public String a() {
        return json;
    }
}
