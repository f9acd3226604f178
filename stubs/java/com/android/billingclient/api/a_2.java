/*
 * Stand-in for the store billing library's client, under the name the code calls, with only the
 * members it calls. It answers from StandInStore and always unpaid: a launched purchase flow ends
 * as canceled by the user.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import g1.b_2;
import g1.h_2;
import g1.i_2;
import g1.j_2;
import g1.k_2;
import g1.l_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class a_2 {
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 2;
    private static final List<String> SUPPORTED_FEATURES = Arrays.asList("fff", "subscriptions");

    private final k_2 purchasesUpdatedListener;
    private volatile int connectionState = DISCONNECTED;

    private a_2(k_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** A builder: c(listener) sets the purchases-updated listener, b() enables pending purchases, a() builds. */
    public static Builder g(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private k_2 listener;

        public Builder c(k_2 listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        public a_2 a() {
            return new a_2(listener);
        }
    }

    private static d_2 ok() {
        return new d_2(0, "");
    }

    private static d_2 disconnected() {
        return new d_2(-1, "Service not connected.");
    }

    private static d_2 notOwned(String token) {
        return new d_2(8, "Item not owned: " + token);
    }

    /** startConnection */
    public void k(g1.d_2 listener) {
        connectionState = CONNECTED;
        listener.onBillingSetupFinished(ok());
    }

    /** isReady */
    public boolean e() {
        return connectionState == CONNECTED;
    }

    /** getConnectionState */
    public int c() {
        return connectionState;
    }

    /** isFeatureSupported */
    public d_2 d(String feature) {
        if (!e()) return disconnected();
        return SUPPORTED_FEATURES.contains(feature) ? ok() : new d_2(-2, "Feature not supported: " + feature);
    }

    /** queryProductDetailsAsync: the registered products among those asked for. */
    public void h(g_2 params, i_2 listener) {
        List<f_2> found = new ArrayList<>();
        if (!e()) {
            listener.onProductDetailsResponse(disconnected(), found);
            return;
        }
        for (g_2.b_2 product : params.products) {
            f_2 details = StandInStore.products.get(product.productId);
            if (details != null && details.productType.equals(product.productType)) found.add(details);
        }
        listener.onProductDetailsResponse(ok(), found);
    }

    /** queryPurchasesAsync: the owned purchases of the type asked for. */
    public void i(l_2 params, j_2 listener) {
        List<Purchase> purchases = new ArrayList<>();
        if (!e()) {
            listener.onQueryPurchasesResponse(disconnected(), purchases);
            return;
        }
        synchronized (StandInStore.owned) {
            for (StandInStore.Owned owned : StandInStore.owned.values()) {
                if (owned.productType.equals(params.productType)) purchases.add(owned.toPurchase());
            }
        }
        listener.onQueryPurchasesResponse(ok(), purchases);
    }

    /** launchBillingFlow: the flow ends, on the main thread, with no payment: canceled by the user. */
    public d_2 f(Activity activity, c_2 params) {
        if (!e()) return disconnected();
        if (params.products.isEmpty() || params.products.get(0).productDetails == null)
            return new d_2(5, "No product details given.");
        new Handler(Looper.getMainLooper()).post(() ->
                purchasesUpdatedListener.onPurchasesUpdated(new d_2(1, "User canceled the purchase."), null));
        return ok();
    }

    /** acknowledgePurchase: succeeds only for an owned purchase's token. */
    public void a(g1.a_2 params, b_2 listener) {
        if (!e()) {
            listener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        StandInStore.Owned owned = StandInStore.owned.get(params.purchaseToken);
        if (owned == null) {
            listener.onAcknowledgePurchaseResponse(notOwned(params.purchaseToken));
            return;
        }
        owned.acknowledged = true;
        listener.onAcknowledgePurchaseResponse(ok());
    }

    /** consumeAsync: succeeds only for an owned in-app purchase's token, which it then no longer is. */
    public void b(g1.e_2 params, g1.f_2 listener) {
        if (!e()) {
            listener.onConsumeResponse(disconnected(), params.purchaseToken);
            return;
        }
        StandInStore.Owned owned = StandInStore.owned.get(params.purchaseToken);
        if (owned == null || !owned.productType.equals("inapp")) {
            listener.onConsumeResponse(notOwned(params.purchaseToken), params.purchaseToken);
            return;
        }
        StandInStore.owned.remove(params.purchaseToken);
        listener.onConsumeResponse(ok(), params.purchaseToken);
    }

    /** showInAppMessages: with nothing owed on a subscription, no message is needed (0). */
    public void j(Activity activity, e_2 params, g1.g_2 listener) {
        listener.onInAppMessageResponse(new h_2(0, null));
    }
}
