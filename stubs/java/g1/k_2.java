/* Stand-in for the store billing library, under the name the code calls (see com.android.billingclient.api.a_2). */
package g1;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

public interface k_2 {
    void onPurchasesUpdated(d_2 billingResult, List<Purchase> purchases);
}
