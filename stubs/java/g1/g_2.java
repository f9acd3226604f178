/* Stand-in for the store billing library, under the name the code calls (see com.android.billingclient.api.a_2). */
package g1;

public interface g_2 {
    void onInAppMessageResponse(h_2 result);
}
