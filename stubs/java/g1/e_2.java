/* Stand-in for the store billing library, under the name the code calls (see com.android.billingclient.api.a_2). */
package g1;

/** Consume parameters: b() a builder taking the purchase token (b) and building (a). */
public final class e_2 {
    public final String purchaseToken;

    private e_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public e_2 a() {
            return new e_2(purchaseToken);
        }
    }
}
