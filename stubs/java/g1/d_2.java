/* Stand-in for the store billing library, under the name the code calls (see com.android.billingclient.api.a_2). */
package g1;

public interface d_2 {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(com.android.billingclient.api.d_2 billingResult);
}
