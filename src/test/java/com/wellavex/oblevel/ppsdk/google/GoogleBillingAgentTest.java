/*
 * Checks GoogleBillingAgent with no Play Store present. It covers the connection retries and
 * failure answer, and how purchase results are reported and then consumed or acknowledged. Each
 * test sets both handlers, gives the agent the launched activity and calls initialize, in that
 * order. Connection attempts are counted from the agent's log lines. Purchase results are injected
 * through the agent's own PurchasesUpdatedListener field, so its listener code runs as the billing
 * library would call it.
 */
package com.wellavex.oblevel.ppsdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingAgentTest
{
    private final List<String> connected = new ArrayList<>();
    private final List<String> purchases = new ArrayList<>();

    @Before
    public void launch() throws Exception
    {
        GoogleBillingAgent.setBillingConnectedHandler((code, data) -> connected.add(code + " " + data));
        GoogleBillingAgent.setPurchaseCompleteHandler((code, json) -> purchases.add(code + " " + json));
        GoogleBillingAgent.setActivity(AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get());
        GoogleBillingAgent.initialize();
    }

    private static long connectionAttempts()
    {
        // Counts the GoogleBillingAgent log lines containing ".doConnectGp#"; the test below
        // expects three per startConnectBilling.
        return ShadowLog.getLogsForTag("GoogleBillingAgent").stream().filter(item -> item.msg.contains(".doConnectGp#")).count();
    }

    @Test
    public void billingTriesThreeTimesThenReportsItDoesNotConnectWithoutThePlayStore() throws Exception
    {
        GoogleBillingAgent.startConnectBilling();
        AppLauncher.idleUntil(() -> !connected.isEmpty());

        // One failure answer per startConnectBilling, code -1 with null data, and only after all
        // three attempts.
        assertEquals("[-1 null]", connected.toString());
        assertEquals(3, connectionAttempts());
        assertFalse(GoogleBillingAgent.isGoogleBillingConnected());

        // A second start retries from scratch: three more attempts (six in total) and a second
        // answer.
        GoogleBillingAgent.startConnectBilling();
        AppLauncher.idleUntil(() -> connected.size() >= 2);

        assertEquals("[-1 null, -1 null]", connected.toString());
        assertEquals(6, connectionAttempts());
    }

    @Test
    public void purchaseAndSubscriptionAreUnpaidWithoutThePlayStore() throws Exception
    {
        GoogleBillingAgent.startPurchase("gold_100");
        GoogleBillingAgent.startSubscribe("vip_month");
        AppLauncher.idleUntil(() -> purchases.size() >= 2);

        // Both calls answer code 2 with empty data when there is no connection.
        assertEquals("[2 , 2 ]", purchases.toString());
    }

    // No store exists here: the test plays it, delivering results to the listener that the agent gave
    // the billing client, as the billing library does.
    private void deliver(int responseCode, Purchase... bought) throws Exception
    {
        // Read by reflection because the listener is a private static field; field.get(null) works
        // only because the field is static.
        Field field = GoogleBillingAgent.class.getDeclaredField("_purchaseUpdateListener");
        field.setAccessible(true);
        BillingResult result = BillingResult.newBuilder().setResponseCode(responseCode).build();
        ((PurchasesUpdatedListener) field.get(null)).onPurchasesUpdated(result, bought.length == 0 ? null : Arrays.asList(bought));
        // The condition is already true, so this runs the main looper exactly once, and answers
        // posted there arrive before the assertions.
        AppLauncher.idleUntil(() -> true);
    }

    private static Purchase purchase(String productId, int state) throws Exception
    {
        // A minimal purchase JSON; the state goes straight into purchaseState, and the tests pass
        // 0 or 4.
        String json = new JSONObject().put("orderId", "GPA.3301").put("packageName", "com.wellavex.oblevel.android")
                .put("productId", productId).put("purchaseState", state).put("purchaseToken", "token-" + productId).toString();
        // The signature contains +, / and =, so its percent-encoding in the report can be checked.
        return new Purchase(json, "c2lnbmF0dXJl+/=");
    }

    private static List<String> billingLog()
    {
        // Keeps only consume and acknowledge lines, in log order, so a test can see which action
        // each purchase got.
        return ShadowLog.getLogsForTag("GoogleBillingAgent").stream().map(item -> item.msg)
                .filter(msg -> msg.contains(".onConsumeResponse") || msg.contains(".acknowledgePurchase"))
                .collect(Collectors.toList());
    }

    @Test
    public void purchasedItemIsConsumedAndReportedWithItsSignature() throws Exception
    {
        Purchase bought = purchase("gold_100", 0);

        deliver(BillingResponseCode.OK, bought);

        // The report is the code, a space, then the JSON, so the JSON starts at index 2.
        assertEquals("0 ", purchases.get(0).substring(0, 2));
        JSONObject report = new JSONObject(purchases.get(0).substring(2));
        // Signature and signatureData are URL-encoded: +, / and = become %2B, %2F and %3D.
        // Decoded, signatureData equals the purchase's original JSON.
        assertEquals("c2lnbmF0dXJl%2B%2F%3D", report.getString("signature"));
        assertEquals(bought.getOriginalJson(), URLDecoder.decode(report.getString("signatureData"), "UTF-8"));
        assertEquals("token-gold_100", report.getString("zPurToken"));
        assertEquals("com.wellavex.oblevel.android", report.getString("packageName"));
        assertEquals("gold_100", report.getString("skuName"));
        // Exactly one consume for one purchase, and no acknowledge.
        assertEquals(1, billingLog().size());
        assertTrue(billingLog().get(0).contains(".onConsumeResponse"));
    }

    @Test
    public void listedSubscriptionIsAcknowledgedAndLaterListChangesCountNot() throws Exception
    {
        List<String> subscriptions = new ArrayList<>(Collections.singletonList("vip_month"));
        GoogleBillingAgent.setSubscribeProductList(subscriptions);
        // Changed after it was set, yet gold_100 is still consumed below, so later changes to the
        // caller's list don't reach the agent.
        subscriptions.add("gold_100");

        deliver(BillingResponseCode.OK, purchase("vip_month", 0), purchase("gold_100", 0));

        assertEquals(2, purchases.size());
        // vip_month is on the list and is acknowledged; gold_100 is not and is consumed. The log
        // lines follow the order the purchases were delivered in.
        assertTrue(billingLog().get(0).contains(".acknowledgePurchase"));
        assertTrue(billingLog().get(1).contains(".onConsumeResponse"));
    }

    @Test
    public void withoutSubscriptionListEveryPurchaseIsConsumed() throws Exception
    {
        GoogleBillingAgent.setSubscribeProductList(Collections.singletonList("vip_month"));
        // An empty list and then null each count as no subscriptions, so both vip_month purchases
        // are consumed.
        GoogleBillingAgent.setSubscribeProductList(Collections.emptyList());
        deliver(BillingResponseCode.OK, purchase("vip_month", 0));
        GoogleBillingAgent.setSubscribeProductList(null);
        deliver(BillingResponseCode.OK, purchase("vip_month", 0));

        assertEquals(2, billingLog().size());
        assertTrue(billingLog().stream().allMatch(msg -> msg.contains(".onConsumeResponse")));
    }

    @Test
    public void pendingPurchaseReportsNothingAndOtherCodesMapToCancelOrFail() throws Exception
    {
        deliver(BillingResponseCode.OK, purchase("gold_100", 4));
        // State 4 with an OK code gives no report at all.
        assertTrue(purchases.isEmpty());

        deliver(BillingResponseCode.USER_CANCELED);
        deliver(BillingResponseCode.ITEM_ALREADY_OWNED);
        deliver(BillingResponseCode.ERROR);
        deliver(BillingResponseCode.OK);

        // USER_CANCELED gives 1, ITEM_ALREADY_OWNED gives 2, ERROR gives 1, and OK with no
        // purchase list also gives 1; each report has empty data.
        assertEquals("[1 , 2 , 1 , 1 ]", purchases.toString());
    }
}
