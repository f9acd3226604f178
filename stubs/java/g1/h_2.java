/* Stand-in for the store billing library, under the name the code calls (see com.android.billingclient.api.a_2). */
package g1;

/** In-app message result: a() the purchase token it concerns, b() its code (0: no action needed). */
public final class h_2 {
    private final int responseCode;
    private final String purchaseToken;

    public h_2(int responseCode, String purchaseToken) {
        this.responseCode = responseCode;
        this.purchaseToken = purchaseToken;
    }

    public String a() {
        return purchaseToken;
    }

    public int b() {
        return responseCode;
    }
}
