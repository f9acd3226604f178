/* Stand-in for the store billing library, under the name the code calls (see a_2). */
package com.android.billingclient.api;

/** In-app message parameters: a() a builder taking a category to show (a) and building (b). */
public final class e_2 {
    private e_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        public Builder a(int category) {
            return this;
        }

        public e_2 b() {
            return new e_2();
        }
    }
}
