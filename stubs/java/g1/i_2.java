/* Stand-in for the store billing library, under the name the code calls (see com.android.billingclient.api.a_2). */
package g1;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;

import java.util.List;

public interface i_2 {
    void onProductDetailsResponse(d_2 billingResult, List<f_2> productDetailsList);
}
