/* Stand-in for the store billing library, under the name the code calls (see a_2). */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchase-flow parameters: a() a builder taking the products (d), the profile id (c) and the
 * account id (b) and building (a); c_2.b_2 is one product's details with its offer token.
 */
public final class c_2 {
    final List<b_2> products;

    private c_2(List<b_2> products) {
        this.products = products;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static final class a_2 {
        private List<b_2> products = new ArrayList<>();

        public a_2 d(List<b_2> products) {
            this.products = new ArrayList<>(products);
            return this;
        }

        public a_2 c(String obfuscatedProfileId) {
            return this;
        }

        public a_2 b(String obfuscatedAccountId) {
            return this;
        }

        public c_2 a() {
            return new c_2(products);
        }
    }

    /** One product: a() a builder taking its details (c) and offer token (b) and building (a). */
    public static final class b_2 {
        final f_2 productDetails;

        private b_2(f_2 productDetails) {
            this.productDetails = productDetails;
        }

        public static a_2 a() {
            return new a_2();
        }

        public static final class a_2 {
            private f_2 productDetails;

            public a_2 c(f_2 productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public a_2 b(String offerToken) {
                return this;
            }

            public b_2 a() {
                return new b_2(productDetails);
            }
        }
    }
}
