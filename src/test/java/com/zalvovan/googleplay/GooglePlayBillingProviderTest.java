/*
 * Exercises GooglePlayBillingProvider's static calls against StandInStore: connecting, product
 * lookup, owned purchases, purchase, consume, in-app messages and the error answers for bad or
 * early requests. Most calls answer through a ResponseListener from keep(), and the test reads
 * answer right after the call. Purchases answer through the purchase listener given at client
 * creation instead, so they are collected in a list and polled. setUp leaves the singleton without
 * a client, so every test but the refusal test calls connect() first.
 */
package com.zalvovan.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.StandInStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {
    private Activity activity;
    /**
     * A CopyOnWriteArrayList, because purchase answers may be added on another thread while
     * awaitPurchaseAnswers reads its size.
     */
    private final List<JSONObject> purchaseAnswers = new CopyOnWriteArrayList<>();
    /**
     * The last answer given to a keep() listener; each call overwrites it, so it is read right
     * after the call it checks.
     */
    private JSONObject answer;

    @Before
    public void setUp() throws Exception {
        // The provider is a process-wide singleton: start each test without a client.
        Field holder = Class.forName(GooglePlayBillingProvider.class.getName() + "$GooglePlayBillingProviderHolder")
                .getDeclaredField("instance");
        holder.setAccessible(true);
        GooglePlayBillingProvider provider = (GooglePlayBillingProvider) holder.get(null);
        // Clearing both fields returns the singleton to its not-created state; otherwise a client
        // left from an earlier test would make connect() answer ALREADY_INITIALIZED_ERROR and the
        // refusal test would find a client.
        provider.billingClient = null;
        provider.purchaseListener = null;
        StandInStore.clear();
        // One product of each type, gems_100 as inapp and vip_month as subs, so tests can check
        // type filtering and the rules that differ for subs.
        StandInStore.registerProduct("gems_100", "inapp", "100 Gems", "$0.99");
        StandInStore.registerProduct("vip_month", "subs", "VIP", "$9.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ResponseListener keep() {
        return response -> answer = parse(response);
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // An answer that is not JSON fails the test, with the raw text as the message.
            throw new AssertionError(json, e);
        }
    }

    private void connect() {
        // Purchase answers go to this listener and are parsed into purchaseAnswers; the connection
        // result goes to answer through keep().
        GooglePlayBillingProvider.createBillingClient(activity, response -> purchaseAnswers.add(parse(response)));
        GooglePlayBillingProvider.startConnection(keep());
    }

    private JSONObject purchaseAnswer(String json) throws InterruptedException {
        purchaseAnswers.clear();
        GooglePlayBillingProvider.purchase(activity, json);
        // If no answer came within the wait, get(0) throws and the test fails.
        awaitPurchaseAnswers(1);
        return purchaseAnswers.get(0);
    }

    private void awaitPurchaseAnswers(int count) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, about two seconds, draining the main looper each
        // round so posted answers are delivered; on timeout it returns without failing and leaves
        // the check to the caller.
        for (int i = 0; i < 100 && purchaseAnswers.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void connectsOnceAndIsReady() throws Exception {
        connect();
        assertEquals("SUCCESS", answer.getString("response"));
        assertTrue(GooglePlayBillingProvider.isBillingClientReady());

        // A second startConnection on a connected client is refused rather than connecting again.
        GooglePlayBillingProvider.startConnection(keep());
        assertEquals("ALREADY_INITIALIZED_ERROR", answer.getString("response"));
    }

    @Test
    public void skuListHasTheRegisteredProductsOfThatType() throws Exception {
        connect();
        // Three ids of type inapp are asked for: vip_month is registered as subs and unknown is
        // not registered, so only gems_100 comes back, with its registered price.
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[\"gems_100\",\"vip_month\",\"unknown\"]}", keep());

        JSONArray details = answer.getJSONObject("responseData").getJSONArray("skuDetails");
        assertEquals(1, details.length());
        assertEquals("gems_100", details.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", details.getJSONObject(0).getString("price"));
    }

    @Test
    public void remainTransactionsListTheOwnedPurchases() throws Exception {
        connect();
        GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"inapp\"}", keep());
        assertEquals(0, answer.getJSONObject("responseData").getJSONArray("purchases").length());

        // recordOwnedPurchase returns the token, which the answer carries inside each purchase's
        // originalJson string rather than as a field of its own.
        String token = StandInStore.recordOwnedPurchase("gems_100");
        GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"inapp\"}", keep());
        JSONObject purchase = answer.getJSONObject("responseData").getJSONArray("purchases").getJSONObject(0);
        assertEquals(token, new JSONObject(purchase.getString("originalJson")).getString("purchaseToken"));
    }

    @Test
    public void purchaseEndsUnpaidThroughThePurchaseListener() throws Exception {
        connect();
        // A valid request for a registered inapp product ends as USER_CANCELED with an empty
        // purchase list, delivered through the purchase listener.
        JSONObject result = purchaseAnswer("{\"skuType\":\"inapp\",\"sku\":\"gems_100\",\"playerId\":\"p1\",\"profileId\":\"k1\"}");

        assertEquals("USER_CANCELED", result.getString("response"));
        assertEquals(0, result.getJSONObject("responseData").getJSONArray("purchases").length());
    }

    @Test
    public void purchasesInARowEachAnswerInOrder() throws Exception {
        connect();
        purchaseAnswers.clear();
        GooglePlayBillingProvider.purchase(activity, "{\"skuType\":\"inapp\",\"sku\":\"gems_100\",\"playerId\":\"p1\",\"profileId\":\"k1\"}");
        // The second request names an unregistered sku; the answers must arrive in request order,
        // so index 0 is the valid request and index 1 the rejected one.
        GooglePlayBillingProvider.purchase(activity, "{\"skuType\":\"inapp\",\"sku\":\"nope\",\"playerId\":\"p1\",\"profileId\":\"k1\"}");
        awaitPurchaseAnswers(2);

        assertEquals(2, purchaseAnswers.size());
        assertEquals("USER_CANCELED", purchaseAnswers.get(0).getString("response"));
        assertEquals("REQUEST_PARAMETER_ERROR", purchaseAnswers.get(1).getString("response"));
    }

    @Test
    public void consumeTakesOwnedInAppAndAcknowledgesSubs() throws Exception {
        connect();
        String gems = StandInStore.recordOwnedPurchase("gems_100");
        // For inapp the owned token is consumed and given back in responseData.
        GooglePlayBillingProvider.consume("{\"skuType\":\"inapp\",\"purchaseToken\":\"" + gems + "\"}", keep());
        assertEquals("SUCCESS", answer.getString("response"));
        assertEquals(gems, answer.getJSONObject("responseData").getString("purchaseToken"));

        String vip = StandInStore.recordOwnedPurchase("vip_month");
        // For subs the answer is also SUCCESS, but responseData's purchaseToken is the empty
        // string.
        GooglePlayBillingProvider.consume("{\"skuType\":\"subs\",\"purchaseToken\":\"" + vip + "\"}", keep());
        assertEquals("SUCCESS", answer.getString("response"));
        assertEquals("", answer.getJSONObject("responseData").getString("purchaseToken"));
    }

    @Test
    public void marketErrorIsPassedOnWithItsCodeAndMessage() throws Exception {
        connect();
        // A token never recorded makes the store fail, and the provider passes on the store's
        // numeric code, here 8, and its message with the MARKET_ERROR answer.
        GooglePlayBillingProvider.consume("{\"skuType\":\"inapp\",\"purchaseToken\":\"never-bought\"}", keep());

        assertEquals("MARKET_ERROR", answer.getString("response"));
        assertEquals(8, answer.getInt("detailCode"));
        assertEquals("Item not owned: never-bought", answer.getString("detailMessage"));
    }

    @Test
    public void inAppMessageAnswersWithItsCode() throws Exception {
        connect();
        GooglePlayBillingProvider.showInAppMessage(activity, keep());

        assertEquals("SUCCESS", answer.getString("response"));
        assertEquals(0, answer.getJSONObject("responseData").getInt("inAppMessageResponseCode"));
    }

    @Test
    public void jsonThatCannotBeParsedIsReported() throws Exception {
        connect();
        // Each request lacks a required key or is not JSON at all: purchaseToken here, the whole
        // object next, then skuType, then sku, playerId and profileId for the purchase; all of
        // them answer REQUEST_PARSING_ERROR.
        GooglePlayBillingProvider.consume("{\"skuType\":\"inapp\"}", keep());
        assertEquals("REQUEST_PARSING_ERROR", answer.getString("response"));
        GooglePlayBillingProvider.getSkuList("not json", keep());
        assertEquals("REQUEST_PARSING_ERROR", answer.getString("response"));
        GooglePlayBillingProvider.getRemainTransactions("{}", keep());
        assertEquals("REQUEST_PARSING_ERROR", answer.getString("response"));
        assertEquals("REQUEST_PARSING_ERROR", purchaseAnswer("{\"skuType\":\"inapp\"}").getString("response"));
    }

    @Test
    public void emptyFieldsAreRejectedWithTheirName() throws Exception {
        connect();
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"\",\"skuList\":[\"gems_100\"]}", keep());
        assertEquals("skuType is empty.", answer.getString("detailMessage"));
        GooglePlayBillingProvider.consume("{\"skuType\":\"inapp\",\"purchaseToken\":\"\"}", keep());
        assertEquals("purchaseToken is empty.", answer.getString("detailMessage"));
        // Each row pairs a purchase request with the message naming its one empty field; the last
        // row fills all four fields, yet a subs purchase also needs an offerToken, which it lacks.
        String[][] cases = {
                {"{\"skuType\":\"\",\"sku\":\"gems_100\",\"playerId\":\"p\",\"profileId\":\"k\"}", "skuType is empty."},
                {"{\"skuType\":\"inapp\",\"sku\":\"\",\"playerId\":\"p\",\"profileId\":\"k\"}", "sku is empty."},
                {"{\"skuType\":\"inapp\",\"sku\":\"gems_100\",\"playerId\":\"\",\"profileId\":\"k\"}", "playerId is empty."},
                {"{\"skuType\":\"inapp\",\"sku\":\"gems_100\",\"playerId\":\"p\",\"profileId\":\"\"}", "profileId is empty."},
                {"{\"skuType\":\"subs\",\"sku\":\"vip_month\",\"playerId\":\"p\",\"profileId\":\"k\"}", "offerToken is empty."},
        };
        for (String[] c : cases) {
            JSONObject result = purchaseAnswer(c[0]);
            assertEquals("REQUEST_PARAMETER_ERROR", result.getString("response"));
            assertEquals(c[1], result.getString("detailMessage"));
        }
    }

    @Test
    public void callsBeforeTheClientExistsAreRefused() throws Exception {
        // Without createBillingClient, startConnection answers NOT_CREATED_ERROR, while the other
        // calls below answer NOT_INITIALIZED_ERROR.
        GooglePlayBillingProvider.startConnection(keep());
        assertEquals("NOT_CREATED_ERROR", answer.getString("response"));
        assertFalse(GooglePlayBillingProvider.isBillingClientReady());
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[\"gems_100\"]}", keep());
        assertEquals("NOT_INITIALIZED_ERROR", answer.getString("response"));
        // purchase takes no ResponseListener, so a purchase listener must be set separately for
        // its refusal to be seen.
        GooglePlayBillingProvider.setPurchaseListener(response -> purchaseAnswers.add(parse(response)));
        assertEquals("NOT_INITIALIZED_ERROR",
                purchaseAnswer("{\"skuType\":\"inapp\",\"sku\":\"gems_100\",\"playerId\":\"p\",\"profileId\":\"k\"}").getString("response"));
    }
}
