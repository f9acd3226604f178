/* Stand-in for the store billing library, under the name the code calls (see a_2). */
package com.android.billingclient.api;

/** A purchase as the store gives it: its JSON and the store's signature of it. */
public class Purchase {
    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
