/*
 * Wraps an Android billing client behind static entry points that take JSON request strings, check
 * them, make sure the client is connected, call it asynchronously and answer through a
 * ResponseListener with a JSON-encoded GooglePlayBillingResponse. createBillingClient has to run
 * first, since it creates the one client instance and stores the listener that purchase results go
 * to. Every client operation goes through runAfterStartConnection, which reports false only when
 * no client exists. A purchase runs on the executor: a product-details query, then a launch on the
 * main thread, with the executor's callback parked in purchaseCallback until onPurchasesUpdated
 * delivers the outcome to purchaseListener. Most responses carry one named payload built by
 * getSingleMap, including on error paths.
 */
package com.zalvovan.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.g_2;
import com.zalvovan.googleplay.internal.BillingCallable;
import com.zalvovan.googleplay.internal.Callback;
import com.zalvovan.googleplay.internal.GooglePlayBillingExecutor;
import com.zalvovan.googleplay.internal.Log;

import g1.b_2;
import g1.e_2;
import g1.f_2;
import g1.h_2;
import g1.i_2;
import g1.j_2;
import g1.k_2;
import g1.l_2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for communicating with Google Play service
 */
public class GooglePlayBillingProvider implements k_2 {
    private final static String TAG = "PlayBillingProvider";
    /**
     * Logged by the private constructor through android.util.Log directly, not through the
     * package's Log wrapper.
     */
    private final static String VERSION = "5.0.4.1";

    /**
     * Used only by the purchase flow, which runs the product lookup as a BillingCallable and gets
     * one String result back through the paired completion callback.
     */
    final GooglePlayBillingExecutor executor = new GooglePlayBillingExecutor();

    /**
     * Set only after product details are found for a purchase, and cleared by the executor's
     * completion callback; onPurchasesUpdated forwards a result only while this is non-null, so
     * updates that arrive with no purchase in progress are dropped.
     */
    Callback<String> purchaseCallback = null;
    /**
     * Set when createBillingClient first creates the client, and replaced by setPurchaseListener;
     * purchase() takes no listener, so all of its results, validation errors included, go here.
     */
    ResponseListener purchaseListener = null;
    /**
     * Null until createBillingClient runs with a non-null activity; later calls keep the first
     * instance rather than building a new one.
     */
    a_2 billingClient = null;

    /**
     * Builds and encodes the response, logs it under the api name, then delivers it; with a null
     * listener the response is still logged but goes nowhere.
     */
    final void apiCallback(ResponseListener listener, String api, GooglePlayBillingResponse.Builder builder) {
        String response = builder.build().encodeToJsonString();
        Log.apiCallback(api, response);
        if (listener != null)
            listener.onResponse(response);
    }

    /**
     * The request JSON needs a non-empty skuType and purchaseToken; the result is delivered to the
     * listener passed here, not to purchaseListener.
     */
    public static void consume(final String jsonString, final ResponseListener listener) {
        getInstance().consumeInternal(jsonString, listener);
    }

    /**
     * Shared completion for both the acknowledge and the consume branch: a b() value of 0 gives
     * SUCCESS, anything else gives MARKET_ERROR carrying b() as the detail code and a() as the
     * message. The subscription branch passes an empty token because its callback supplies none.
     */
    private void consumeCompleted(ResponseListener listener, String api, d_2 billingResult, Object token) {
        GooglePlayBillingResponse.Builder builder;
        if (billingResult.b() == 0)
            builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
        else
            builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                    .setDetailCode(billingResult.b())
                    .setDetailMessage(billingResult.a());

        builder.setResponseData(getSingleMap("purchaseToken", token));
        apiCallback(listener, api, builder);
    }

    private void consumeInternal(final String jsonString, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.consume()", jsonString);

        final String skuType;
        final String purchaseToken;
        try {
            // getString throws for a missing key, so a request like {"skuType":"inapp"} ends in
            // REQUEST_PARSING_ERROR, while a key present with an empty string passes parsing and
            // is caught by the checks below.
            skuType = new JSONObject(jsonString).getString("skuType");
            purchaseToken = new JSONObject(jsonString).getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
            // Error responses still carry the purchaseToken key, here with an empty value, so
            // callers get the same payload shape as on success.
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchaseToken", ""));
            apiCallback(listener, "GooglePlayBillingProvider.consume()", builder);
            return;
        }

        if (skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchaseToken", ""));
            apiCallback(listener, "GooglePlayBillingProvider.consume()", builder);
            return;
        }

        if (purchaseToken.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("purchaseToken is empty.")
                    .setResponseData(getSingleMap("purchaseToken", ""));
            apiCallback(listener, "GooglePlayBillingProvider.consume()", builder);
            return;
        }

        // A failed connection reports NOT_INITIALIZED_ERROR but echoes the requested token, unlike
        // the parsing and parameter errors above.
        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean bStartconnection) {
                if (!bStartconnection) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                            .setResponseData(getSingleMap("purchaseToken", purchaseToken));
                    apiCallback(listener, "GooglePlayBillingProvider.consume()", builder);
                    return;
                }

                // Only the exact value "subs" takes the acknowledge call; every other skuType,
                // including unknown ones, goes to the consume call below.
                if (skuType.equals("subs")) {
                    g1.a_2 acknowledgeParams = g1.a_2.b().b(purchaseToken).a();

                    billingClient.a(acknowledgeParams, new b_2() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NotNull d_2 billingResult) {
                            Log.d(TAG, "[acknowledgePurchase::onAcknowledgePurchaseResponse] result: " + billingResult.b() + ", " + billingResult.a());
                            consumeCompleted(listener, "GooglePlayBillingProvider.consume()", billingResult, "");
                        }
                    });
                } else {
                    e_2 consumeParams = e_2.b().b(purchaseToken).a();
                    // The token reported on completion is the one handed to the callback, whose
                    // parameter shadows the outer purchaseToken.
                    billingClient.b(consumeParams, new f_2() {
                        @Override
                        public void onConsumeResponse(@NotNull d_2 billingResult, @NotNull String purchaseToken) {
                            Log.d(TAG, "[consumeAsync::onConsumeResponse] result: " + billingResult.b() + ", " +
                                    billingResult.a() + ", purchaseToken: " + purchaseToken);
                            consumeCompleted(listener, "GooglePlayBillingProvider.consume()", billingResult, purchaseToken);
                        }
                    });
                }
            }
        });
    }

    /**
     * Must run before the other operations; without a client they answer NOT_INITIALIZED_ERROR, or
     * NOT_CREATED_ERROR for startConnection.
     */
    public static void createBillingClient(Activity activity, ResponseListener listener) {
        getInstance().createBillingClientInternal(activity, listener);
    }

    private void createBillingClientInternal(Activity activity, ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.createBillingClient()");

        // The labeled block lets a null activity skip all setup while still reaching the apiReturn
        // log at the end.
        have_activity:
        {
            if (activity == null) {
                Log.d(TAG, "Activity is NULL.");
                break have_activity;
            }

            // Logging is enabled only when the stored UseLog text equals "true" ignoring case, and
            // a missing key reads as "false"; this runs on every call, even when the client
            // already exists, so the flag is refreshed each time.
            SharedPreferences sharedPrefs = activity.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                Log.useLog = sharedPrefs.getString("UseLog","false").equalsIgnoreCase("true");
            }

            // The listener is stored only together with the first client creation; a later call
            // with another listener leaves the old one in place, and setPurchaseListener is what
            // replaces it.
            if (billingClient == null) {
                purchaseListener = listener;
                // Passes this instance to c(), which the note ties to purchase updates; the class
                // implements k_2, and its onPurchasesUpdated is where those updates land.
                billingClient = a_2.g(activity)
                        // update purchases
                        .c(this)
                        .b()
                        .a();
            }
        }

        Log.apiReturn("GooglePlayBillingProvider.createBillingClient()");
    }

    /**
     * Returns null for null or empty text and when hashing throws; otherwise returns the SHA-256
     * of the UTF-8 bytes as 64 lowercase hex characters.
     */
    final String digestSha256(String text) {
        if (TextUtils.isEmpty(text)) {
            Log.d(TAG,"plainText is Empty.");
            return null;
        }

        String hexString = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));

            StringBuilder hexString2 = new StringBuilder();
            for (byte b : hash) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte
                // 0x0A gives 10+256=266, "10a", then "0a"; byte -1 gives 255+256=511, "1ff", then
                // "ff".
                hexString2.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            hexString = hexString2.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hexString;
    }

    /**
     * The holder class is initialized on first access, and the JVM runs that initialization once,
     * so every caller shares one provider and one client.
     */
    private static GooglePlayBillingProvider getInstance() {
        return GooglePlayBillingProviderHolder.instance;
    }

    public static void getRemainTransactions(String jsonString, ResponseListener listener) {
        getInstance().getRemainTransactionsInternal(jsonString, listener);
    }

    /**
     * Lists purchases of the requested skuType; the result key is "purchases" and holds a JSON
     * array of encoded purchases, empty on every early error.
     */
    private void getRemainTransactionsInternal(final String jsonString, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.getRemainTransactions()", jsonString);

        final String skuType;
        try {
            skuType = new JSONObject(jsonString).getString("skuType");
        } catch (JSONException e) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", builder);
            return;
        }

        if (skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", builder);
            return;
        }

        // Built before connecting because it depends only on the validated skuType, and it is
        // captured by the callback below.
        final l_2 queryPurchasesParams = l_2.a()
                .b(skuType)
                .a();

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean bStartconnection) {
                if (!bStartconnection) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
                    apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", builder);
                    return;
                }
                billingClient.i(queryPurchasesParams, new j_2() {
                    @Override
                    public void onQueryPurchasesResponse(@NotNull d_2 billingResult, @NotNull List<Purchase> purchases) {
                        Log.d(TAG, "[queryPurchasesAsync::onQueryPurchasesResponse] result: " + billingResult.b() + ", " + billingResult.a() + ", size: " + purchases.size());
                        // The array is filled before the result check, so a MARKET_ERROR response
                        // still carries whatever purchases the callback passed.
                        JSONArray items = new JSONArray();
                        for (Purchase purchase : purchases) {
                            items.put(new GooglePlayBillingPurchase(purchase).encodeToJson());
                        }

                        GooglePlayBillingResponse.Builder builder = null;
                        if (billingResult.b() == 0)
                            builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                        else
                            builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                    .setDetailCode(billingResult.b())
                                    .setDetailMessage(billingResult.a());
                        builder.setResponseData(getSingleMap("purchases", items));

                        apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", builder);
                    }
                });
            }
        });
    }

    /**
     * Returns a fresh mutable map on each call, so responses never share a payload map.
     */
    final HashMap<String, Object> getSingleMap(String key, Object value) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(key, value);
        return data;
    }

    public static void getSkuList(String jsonString, ResponseListener listener) {
        getInstance().getSkuListInternal(jsonString, listener);
    }

    /**
     * Takes {"skuType": ..., "skuList": [...]} and answers with "skuDetails", a JSON array of
     * encoded product details, empty on every early error.
     */
    private void getSkuListInternal(final String jsonString, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.getSkuList()", jsonString);

        ArrayList<g_2.b_2> productList = new ArrayList<>();
        // Declared outside the try because the parsed skuType only lives inside it, and the
        // emptiness check comes after parsing.
        String _skuType = "";
        try {
            JSONObject skuJson = new JSONObject(jsonString);
            String skuType = skuJson.getString("skuType");
            _skuType = skuType;
            // A missing skuList key or a value that is not an array throws here and becomes
            // REQUEST_PARSING_ERROR.
            JSONArray sku_list = skuJson.getJSONArray("skuList");

            // Each sku becomes one product entry tagged with the same skuType;
            // {"skuType":"inapp","skuList":["a","b"]} yields two entries, both with "inapp".
            for (int i = 0; i < sku_list.length(); i++) {
                String sku = sku_list.getString(i);
                g_2.b_2 product = g_2.b_2.a()
                        .b(sku)
                        .c(skuType)
                        .a();
                productList.add(product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("skuDetails", new JSONArray()));
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", builder);
            return;
        }

        // Checked after the loop, so for an empty skuType the products already built are
        // discarded.
        if (_skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("skuDetails", new JSONArray()));
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", builder);
            return;
        }

        // An empty skuList array parses without error and is rejected here instead.
        if (productList.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuList is empty.")
                    .setResponseData(getSingleMap("skuDetails", new JSONArray()));
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", builder);
            return;
        }

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean bStartconnection) {
                if (!bStartconnection) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                            .setResponseData(getSingleMap("skuDetails", new JSONArray()));
                    apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", builder);
                    return;
                }

                // Requires b() of the d("fff") check to be 0; any other value ends in
                // FEATURE_NOT_SUPPORTED_ERROR before any query is made.
                if (billingClient.d("fff").b() != 0) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                            .setResponseData(getSingleMap("skuDetails", new JSONArray()));
                    apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", builder);
                    return;
                }

                g_2 queryProductDetailsParams = g_2.a()
                        .b(productList)
                        .a();

                billingClient.h(queryProductDetailsParams, new i_2() {
                    @Override
                    public void onProductDetailsResponse(@NotNull d_2 result, @NotNull List<com.android.billingclient.api.f_2> productDetailsList) {
                        Log.d(TAG, "[queryProductDetailsAsync::onProductDetailsResponse] result: " + result.b() + ", " + result.a() + ", size: " + productDetailsList.size());
                        JSONArray items = new JSONArray();

                        // Each returned details object is converted through
                        // GooglePlayBillingSkuDetails; the array is built before the result check,
                        // as in getRemainTransactions.
                        for (com.android.billingclient.api.f_2 productDetails : productDetailsList)
                            items.put(GooglePlayBillingSkuDetails.create(productDetails).encodeToJson());

                        GooglePlayBillingResponse.Builder builder = null;
                        if (result.b() == 0)
                            builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                        else
                            builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                    .setDetailCode(result.b())
                                    .setDetailMessage(result.a());

                        builder.setResponseData(getSingleMap("skuDetails", items));
                        apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", builder);
                    }
                });
            }
        });
    }

    public static boolean isBillingClientReady() {
        return getInstance().isBillingClientReadyInternal();
    }

    /**
     * False, with an error log, when no client has been created; otherwise whatever the client's
     * e() reports.
     */
    private boolean isBillingClientReadyInternal() {
        if (billingClient == null) {
            Log.e(TAG, "billingClient is null");
            return false;
        }
        return billingClient.e();
    }

    public static void purchase(Activity activity, String jsonString) {
        getInstance().purchaseInternal(activity, jsonString);
    }

    /**
     * Needs skuType, sku, playerId and profileId, plus offerToken for "subs"; checks run in that
     * order, subscription checks first, and every result is sent to purchaseListener.
     */
    private void purchaseInternal(Activity activity, String jsonString) {
        Log.apiCalled("GooglePlayBillingProvider.purchase()", jsonString);

        String skuType;
        String sku;
        String playerId;
        String profileId;
        String offerToken;
        try {
            JSONObject skuJson = new JSONObject(jsonString);
            skuType = skuJson.getString("skuType");
            sku = skuJson.getString("sku");
            playerId = skuJson.getString("playerId");
            profileId = skuJson.getString("profileId");
            // optString yields an empty string for a missing key, so offerToken is optional at
            // parse time and enforced only for subscriptions.
            offerToken = skuJson.optString("offerToken");
        } catch (JSONException e) {
            e.printStackTrace();
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }

        if (skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }

        if (skuType.equals("subs")) {
            // Runs only when a client exists; with no client this check is skipped and the failure
            // shows up later as NOT_INITIALIZED_ERROR.
            if (billingClient != null && billingClient.d("subscriptions").b() != 0) {
                GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                        .setResponseData(getSingleMap("purchases", new JSONArray()));
                apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
                return;
            }

            if (offerToken.isEmpty()) {
                GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                        .setDetailMessage("offerToken is empty.")
                        .setResponseData(getSingleMap("purchases", new JSONArray()));
                apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
                return;
            }
        }

        if (sku.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("sku is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }

        if (playerId.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("playerId is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }

        if (profileId.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                    .setDetailMessage("profileId is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }

        // Built once after validation and captured by the connection callback, which wraps it in a
        // one-item list for the query.
        final g_2.b_2 product = g_2.b_2.a()
                .b(sku)
                .c(skuType)
                .a();

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean bStartconnection) {
                if (!bStartconnection) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
                    apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
                    return;
                }

                // The same d("fff") check as in getSkuList, applied before any product lookup.
                if (billingClient.d("fff").b() != 0) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
                    apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
                    return;
                }

                // query product details
                ArrayList<g_2.b_2> productList = new ArrayList<>();
                productList.add(product);

                final g_2 queryProductDetailsParams = g_2.a()
                        .b(productList)
                        .a();

                // work() receives a callback for its String result; the second Callback passed
                // here clears purchaseCallback and forwards that string to purchaseListener.
                executor.execute(new BillingCallable() {
                    @Override
                    public void work(Callback<String> callback) {
                        billingClient.h(queryProductDetailsParams, new i_2() {
                            @Override
                            public void onProductDetailsResponse(@NotNull d_2 result, @NotNull List<com.android.billingclient.api.f_2> productDetailsList) {
                                Log.d(TAG, "[queryProductDetailsAsync::onProductDetailsResponse] result: " + result.b() + ", " + result.a() + ", size: " + productDetailsList.size());
                                // Early failures call the callback directly, so purchaseCallback
                                // is never set for them and no purchase flow starts.
                                if (result.b() != 0) {
                                    String response = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                            .setDetailCode(result.b())
                                            .setDetailMessage(result.a())
                                            .setResponseData(getSingleMap("purchases", new JSONArray()))
                                            .build().encodeToJsonString();
                                    callback.invoke(response);
                                    return;
                                }

                                // A successful query that finds nothing means the sku matches no
                                // product, and this is reported as a parameter error rather than a
                                // market error.
                                if (productDetailsList.isEmpty()) {
                                    String response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                                            .setDetailMessage("sku is invalid. The product is not registered on GooglePlayConsole.")
                                            .setResponseData(getSingleMap("purchases", new JSONArray()))
                                            .build()
                                            .encodeToJsonString();
                                    callback.invoke(response);
                                    return;
                                }

                                // Stored before the launch so that onPurchasesUpdated can later
                                // invoke it with the purchase outcome, which completes the
                                // executor task.
                                purchaseCallback = callback;

                                // Posted to the main thread's looper so the launch, which uses the
                                // activity, runs there instead of on the query callback's thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Only the first details entry is used, which is the one
                                        // product requested.
                                        c_2.b_2.a_2 productDetailsParamsBuilder = c_2.b_2.a()
                                            .c(productDetailsList.get(0));
                                        // The offer token is attached only for subscriptions,
                                        // where it was already required to be non-empty.
                                        if (skuType.equals("subs"))
                                            productDetailsParamsBuilder.b(offerToken);
                                        c_2.b_2 productDetailsParams = productDetailsParamsBuilder.a();

                                        ArrayList<c_2.b_2> productDetailsParamsList = new ArrayList<>();
                                        productDetailsParamsList.add(productDetailsParams);

                                        // profileId is passed as given through c(), while playerId
                                        // goes through b() only after hashing.
                                        c_2.a_2 purchaseParamsBuilder = c_2.a()
                                            .d(productDetailsParamsList)
                                            .c(profileId);

                                        // digest playerId with SHA-256
                                        String hexString = digestSha256(playerId);
                                        // playerId was already checked non-empty, so a null here
                                        // comes only from a hashing failure, and then the
                                        // builder's b() is not called at all.
                                        if (hexString != null) {
                                            Log.d(TAG, "digested playerId: " + hexString);
                                            purchaseParamsBuilder.b(hexString);
                                        }

                                        // Launch purchase flow
                                        c_2 purchaseParams = purchaseParamsBuilder.a();
                                        // The outcome of the launched flow is not returned here;
                                        // it arrives later through onPurchasesUpdated.
                                        billingClient.f(activity, purchaseParams);
                                    }
                                });
                            }
                        });
                    } // work(Callback)
                }, new Callback<String>() {
                    @Override
                    public void invoke(String s) {
                        // Cleared before forwarding so that a later update cannot reuse a finished
                        // purchase's callback.
                        purchaseCallback = null;
                        purchaseListener.onResponse(s);
                    }
                });
            } // invoke(Boolean)
        });
    }

    /**
     * Passes false only when no client exists. It passes true when the client is ready, when the
     * connection state is 1 or 3, or once a new setup finishes whatever its result, so callers see
     * client failures only through their own result handling.
     */
    private void runAfterStartConnection(final Callback<Boolean> callback) {
        if (billingClient == null) {
            callback.invoke(false);
            return;
        }

        if (isBillingClientReady()) {
            callback.invoke(true);
            return;
        }

        // States 1 and 3 proceed at once without waiting for a new connection, as the log marks
        // them potentially transient.
        int connectionState = billingClient.c();
        if (connectionState == 1 || connectionState == 3) {
            Log.w(TAG, "Reconnecting connectionState: " + connectionState + ". potentially transient state.");
            // potentially transient state.
            callback.invoke(true);
            return;
        }

        Log.d(TAG, "Reconnect billingClient.");

        // The caller's callback waits for onBillingSetupFinished; the disconnect handler only
        // logs, so if setup never finishes the callback never runs.
        billingClient.k(new g1.d_2() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "[startConnection::onBillingServiceDisconnected]");
            }

            @Override
            public void onBillingSetupFinished(@NotNull d_2 result) {
                Log.d(TAG, "[startConnection::onBillingSetupFinished] result: " + result.b() + ", " + result.a());
                callback.invoke(true);
            }
        });
    }

    /**
     * Package-private, so other classes in the package can redirect purchase results, even after
     * createBillingClient stored the first listener.
     */
    static void setPurchaseListener(ResponseListener listener) {
        getInstance().setPurchaseListenerInternal(listener);
    }

    private void setPurchaseListenerInternal(ResponseListener listener) {
        purchaseListener = listener;
    }

    public static void showInAppMessage(final Activity activity, final ResponseListener listener) {
        getInstance().showInAppMessageInternal(activity, listener);
    }

    private void showInAppMessageInternal(final Activity activity, final ResponseListener listener) {
        if (activity == null) {
            // A null activity gets a bare REQUEST_PARAMETER_ERROR with no detail message and no
            // response data.
            apiCallback(listener, "GooglePlayBillingProvider.showInAppMessage()", GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder());
            return;
        }

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean bStartConnection) {
                if (!bStartConnection) {
                    apiCallback(listener, "GooglePlayBillingProvider.showInAppMessage()", GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder());
                    return;
                }

                // Built through the builder's a() with the value 2, then b().
                com.android.billingclient.api.e_2 params = com.android.billingclient.api.e_2.a()
                        .a(2)
                        .b();

                billingClient.j(activity, params, new g1.g_2() {
                    @Override
                    public void onInAppMessageResponse(@NotNull h_2 result) {
                        // The response is always SUCCESS at this level; the client's own outcome
                        // is carried as inAppMessageResponseCode from b(), and the token key is
                        // added only when a() is non-empty.
                        HashMap<String, Object> data = new HashMap<String, Object>();

                        data.put("inAppMessageResponseCode", result.b());
                        if (!TextUtils.isEmpty(result.a()))
                            data.put("inAppMessagePurchaseToken", result.a());

                        GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder()
                                .setResponseData(data);
                        apiCallback(listener, "GooglePlayBillingProvider.showInAppMessage()", builder);
                    }
                });
            }
        });
    }

    public static void startConnection(ResponseListener listener) {
        getInstance().startConnectionInternal(listener);
    }

    private void startConnectionInternal(final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.startConnection()");

        // No client here gives NOT_CREATED_ERROR, not the NOT_INITIALIZED_ERROR used by the other
        // operations.
        if (billingClient == null) {
            apiCallback(listener, "GooglePlayBillingProvider.startConnection()", GooglePlayBillingResponse.Response.NOT_CREATED_ERROR.getBuilder());
            return;
        }

        // A client that is already ready is not reconnected; the caller gets
        // ALREADY_INITIALIZED_ERROR instead.
        if (billingClient.e()) {
            apiCallback(listener, "GooglePlayBillingProvider.startConnection()", GooglePlayBillingResponse.Response.ALREADY_INITIALIZED_ERROR.getBuilder());
            return;
        }

        // Unlike runAfterStartConnection, this reports the setup result to the caller as SUCCESS
        // or MARKET_ERROR; a disconnect only logs and never calls the listener.
        billingClient.k(new g1.d_2() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "[startConnection::onBillingServiceDisconnected]");
            }

            @Override
            public void onBillingSetupFinished(@NotNull d_2 result) {
                Log.d(TAG, "[startConnection::onBillingSetupFinished] result: " + result.b() + ", " + result.a());
                GooglePlayBillingResponse.Builder builder;
                if (result.b() == 0) {
                    builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                } else {
                    builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                            .setDetailCode(result.b())
                            .setDetailMessage(result.a());
                }
                apiCallback(listener, "GooglePlayBillingProvider.startConnection()", builder);
            }
        });
    }

    /**
     * A null purchase list becomes an empty array. Result 0 maps to SUCCESS, 1 to USER_CANCELED,
     * and any other value to MARKET_ERROR with that code, so a result of 7 yields MARKET_ERROR
     * with detail code 7.
     */
    @Override
    public void onPurchasesUpdated(@NotNull d_2 result, List<Purchase> purchases) {
        Log.d(TAG, "[onPurchasesUpdated] result: " + result.b() + ", " + result.a() + ", size: " + (purchases != null ? purchases.size() : ""));
        JSONArray items = new JSONArray();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                items.put(new GooglePlayBillingPurchase(purchase).encodeToJson());
            }
        }

        GooglePlayBillingResponse.Builder builder;
        switch (result.b()) {
            case 0:
                builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                break;
            case 1:
                builder = GooglePlayBillingResponse.Response.USER_CANCELED.getBuilder();
                break;
            default:
                builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                        .setDetailCode(result.b())
                        .setDetailMessage(result.a());
        }

        String response = builder.setResponseData(getSingleMap("purchases", items))
                            .build().encodeToJsonString();

        // Delivered only while a purchase started by purchase() is waiting; otherwise the encoded
        // response is built and discarded.
        if (purchaseCallback != null)
            purchaseCallback.invoke(response);
    }

    /**
     * Private, so the holder's single instance is the only one.
     */
    private GooglePlayBillingProvider() {
        android.util.Log.d(TAG, "[GooglePlayBillingProvider] version: " + VERSION);
    }

    private static class GooglePlayBillingProviderHolder {
        static final GooglePlayBillingProvider instance = new GooglePlayBillingProvider();
    }
}
