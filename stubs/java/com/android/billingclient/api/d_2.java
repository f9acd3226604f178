/* Stand-in for the store billing library, under the name the code calls (see a_2). */
package com.android.billingclient.api;

/** Billing result: a() its debug message, b() its response code (0 OK, 1 user canceled, 8 item not owned, -1 disconnected, -2 feature not supported). */
public final class d_2 {
    private final int responseCode;
    private final String debugMessage;

    d_2(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public String a() {
        return debugMessage;
    }

    public int b() {
        return responseCode;
    }
}
