/*
 * Wraps the Play Billing client behind static methods that share one client and a set of handlers.
 * initialize builds the client with a purchase listener that routes every purchase update into
 * onPurchaseBillResult, and startConnectBilling opens the connection, retrying on
 * BILLING_UNAVAILABLE and reporting 0 or -1 to the connected handler. A purchase or subscription
 * request first checks whether the product-details feature is supported. It then queries the
 * product through either the newer product-details API or the SKU API, and launches a billing flow
 * for each returned item. Results arrive later and asynchronously: purchased items whose ID is in
 * the subscription list are acknowledged, others are consumed, and outcomes reach the
 * purchase-complete handler as an int code plus a JSON signature string. initialize must run
 * before connecting or purchasing, since those calls use the client it creates.
 */
package com.wellavex.oblevel.ppsdk.google;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;
import com.wellavex.oblevel.ppsdk.basic.CallbackHandler;
import com.wellavex.oblevel.ppsdk.logging.LogAgent;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingAgent {
    private static final String Tag = "GoogleBillingAgent";
    
    /**
     * Activity that the launch calls pass to launchBillingFlow; getCurrentActivity falls back to
     * the Unity player activity when this is null, but the launch methods read this field
     * directly.
     */
    public static Activity _currentActivity;
    private static boolean _isToastEnabled = false;

    private static BillingClient _billingClient;
    private static CallbackHandler _billingConnectedHandler;
    private static CallbackHandler _purchaseCompleteHandler;
    private static PurchasesUpdatedListener _purchaseUpdateListener;
    /**
     * Remaining connection attempts. startConnectBilling resets it to 3 and each
     * BILLING_UNAVAILABLE setup result decrements it, so at most three attempts happen before
     * failure is reported.
     */
    private static int _reconnectCount = 3;
    /**
     * Makes initialize run its body once; nothing in this class resets it, so the first client and
     * its activity stay in use.
     */
    private static boolean _isInited = false;

    /**
     * Product IDs treated as subscriptions when a purchase completes; while this is null every
     * completed purchase is consumed.
     */
    private static List<String> _subscribeProductList;

    /**
     * Overwritten with the response code of every setup attempt, including attempts that are then
     * retried.
     */
    public static int _billingResponseCode = 202410; // value before GP Connect has finished

    /**
     * setActivity
     * @param activity
     */
    public static void setActivity(Activity activity)
    {
        _currentActivity = activity;
    }

    /**
     * enable Toast.
     * @param isEnable
     */
    public static void enableToast(boolean isEnable)
    {
        _isToastEnabled = isEnable;
    }

    /**
     * set GP Connect CallBackHandlder
     * @param handler
     */
    public static void setBillingConnectedHandler(CallbackHandler handler)
    {
        LogAgent.d(Tag, ".setBillingConnectedHandler");
        _billingConnectedHandler = handler;
    }

    /**
     * set Purchase CallBackHandlder
     * @param handler
     */
    public static void setPurchaseCompleteHandler(CallbackHandler handler)
    {
        LogAgent.d(Tag, ".setPurchaseCompleteHandler");
        _purchaseCompleteHandler = handler;
    }

    public static void setSubscribeProductList(List<String> subscribeProductList)
    {
        // Null or empty input clears the list rather than storing an empty copy.
        if(subscribeProductList == null || subscribeProductList.size() == 0)
        {
            _subscribeProductList = null;
            return;
        }
        
        // Copies the input, so later changes to the caller's list do not change which purchases
        // are acknowledged rather than consumed.
        _subscribeProductList = new ArrayList<>(subscribeProductList);

        // Joins the IDs for the log only, leaving a trailing comma; for example, IDs a and b log
        // as "a,b,".
        StringBuilder sb = new StringBuilder();
        for(String prodId : _subscribeProductList)
        {
            sb.append(prodId);
            sb.append(",");
        }
        LogAgent.d(Tag, ".setSubscribeProductList# subscribeProductList: " + sb.toString());
    }
    
    public static boolean isSubscribingProduct(String productId)
    {
        // Matching uses String equals, so an ID must match exactly, including case, to be
        // acknowledged instead of consumed.
        if(_subscribeProductList == null || _subscribeProductList.size() == 0) return false;
        return _subscribeProductList.contains(productId);
    }

    /**
     * initalize GP Billing
     */
    public static void initialize()
    {
        // Repeat calls return here, keeping the first client and the purchase listener it was
        // built with.
        if(_isInited) {
            return;
        }
        _isInited = true;

        _purchaseUpdateListener = new PurchasesUpdatedListener()
        {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
            {
                onPurchaseBillResult(billingResult, list);
            }
        };

        // Builds the client on the current activity, or on Unity's if none was set, with the
        // purchase listener attached and pending purchases enabled for one-time products; no
        // connection is opened here.
        _billingClient = BillingClient.newBuilder(getCurrentActivity()).setListener(_purchaseUpdateListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        
        LogAgent.d(Tag, "#BillingClient initialize ##############################");
    }

    private static boolean checkIsFeatureSupported()
    {
        // Before initialize there is no client, so this returns false and purchases take the SKU
        // path.
        if(_billingClient == null) return false;

        BillingResult result = _billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        LogAgent.d(Tag, ".Check Is Feature Supported# : " + result.getResponseCode());

        // Only OK counts as supported; any other code sends the purchase down the SKU API path.
        return result.getResponseCode() == BillingResponseCode.OK;
    }

    /*
     * Connect to Google Billing
     */
    private static boolean _isGoogleBillingConnected = false;
    /**
     * True only after a setup result of OK, and set back to false by a service disconnection; a
     * later startConnectBilling call is what connects again.
     */
    public static boolean isGoogleBillingConnected()
    {
        return _isGoogleBillingConnected;
    }
    public static void startConnectBilling()
    {
        // Returning here skips the connected handler, so a second connect call after success gets
        // no callback.
        if(_isGoogleBillingConnected)
        {
            LogAgent.d(Tag, ".startConnectBilling# Google Billing is already connected. Purchase can be called.");
            return;
        }
        // Gives each fresh connect request its own budget of three attempts.
        _reconnectCount = 3;
        doConnectGp();
    }

    private static void doConnectGp()
    {
        LogAgent.d(Tag, ".doConnectGp# Connect to Google Play Billing.");
        // startConnection answers asynchronously; this listener receives both the setup result and
        // any later disconnection.
        _billingClient.startConnection(new BillingClientStateListener()
        {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();

                // Stored before branching, so the last code can be read even while retries
                // continue.
                _billingResponseCode = responseCode;

                LogAgent.d(Tag, ".ConnectGp CODE:>>>>>>> " + responseCode + ":" + debugMessage);
                if(responseCode == BillingResponseCode.OK)
                {
                    LogAgent.d(Tag, ".ConnectGp SUCCESS");
                    _isGoogleBillingConnected = true;
                    if(_billingConnectedHandler != null)
                    {
                        // Passes 0 on success; both failure branches below pass -1, and no branch
                        // passes a string.
                        _billingConnectedHandler.OnInvoke(0, null);
                    }
                }
                
                // case Billing unavailable, try to reconnect.
                else if(responseCode == BillingResponseCode.BILLING_UNAVAILABLE)
                {
                    // Each unavailable result spends one attempt: from 3, the first two failures
                    // leave 2 and 1 and retry, and the third leaves 0 and reports failure.
                    _reconnectCount--;
                    LogAgent.d(Tag, ".ConnectGp Retry:>>>>>>> " + _reconnectCount);
                    if(_reconnectCount > 0)
                    {
                        // Retries at once from inside the setup callback, with no delay between
                        // attempts.
                        doConnectGp();
                    }
                    else
                    {
                        // The toast appears only if enableToast turned it on.
                        showToast("Code " + responseCode + ": " + debugMessage);
                        if(_billingConnectedHandler != null)
                        {
                            _billingConnectedHandler.OnInvoke(-1, null);
                        } 
                    }
                }
                else
                {
                    // Any other non-OK code fails at once, with no retry and no toast.
                    if(_billingConnectedHandler != null)
                    {
                        _billingConnectedHandler.OnInvoke(-1, null);
                    } 
                }
            }
            
            @Override
            public void onBillingServiceDisconnected()
            {
                LogAgent.d(Tag, ".ConnectGp Discnn !!!!");
                // Only clears the flag; the connected handler is not called.
                _isGoogleBillingConnected = false;
            }
        });
        
    }

    /**
     * start Purchase
     * @param productId
     */
    public static void startPurchase(String productId)
    {
        LogAgent.d(Tag, ".startPurchase# skuid " + productId);
        // Everything started here is bought as a one-time INAPP product; subscriptions go through
        // startSubscribe.
        startOneTimePurchase(productId);
    }

    private static void startOneTimePurchase(String productId)
    {
        LogAgent.d(Tag, ".startOneTimePurchase: " + productId);
        
        // check if the ProductDetails API is supported
        boolean isNewBilling = checkIsFeatureSupported();
        // Decides per purchase, so the feature check runs again on every call.
        if (isNewBilling)
        {
            purchaseOneTimeProduct(productId);
        }
        else
        {
            //[DEPRECATED] check !!!!!!!
            purchaseSkuDeprecated(productId, BillingClient.SkuType.INAPP);
        }
    }

    private static void purchaseOneTimeProduct(String productId)
    {
        // Queries a single INAPP product by ID; the answer is delivered asynchronously to the
        // listener below.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        _billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // check billingResult
                        // process returned productDetailsList
                        int result = billingResult.getResponseCode();
                        
                        LogAgent.d(Tag, ".purchaseOneTimeProduct result: " + result);
                        LogAgent.d(Tag, ".purchaseOneTimeProduct list size: " + productDetailsList.size());
                        
                        // An OK result launches one billing flow per returned detail. An OK result
                        // with an empty list launches nothing and reports nothing.
                        if (result == BillingResponseCode.OK && productDetailsList != null)
                        {
                            for (ProductDetails skuDetail : productDetailsList)
                            {
                                doLaunchOneTimePurchase(skuDetail);
                            }
                        }
                        else
                        {
                            LogAgent.d(Tag, ".purchaseOneTimeProduct# onProductDetailsResponse# DIDNOT RECEIVE OK CODE " + result);
                            // A failed lookup reports Failed with no purchase, so the handler
                            // receives an empty signature string.
                            onPurchaseComplete(GoogleBillingPurchaseResultCode.Failed, null);
                        }
                        
                    }
                }
        );
    }

    /**
     * Follows the same steps as purchaseOneTimeProduct, but queries the product as SUBS and
     * launches it through doLaunchPurchaseSubscription, which adds an offer token.
     */
    private static void purchaseSubscriptionProduct(String productId)
    {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        _billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList)
                    {
                        // check billingResult
                        // process returned productDetailsList
                        int result = billingResult.getResponseCode();

                        Log.d("GP_Subscribe:==== >>>", "purchaseSubscriptionProduct result: " + result);
                        Log.d("GP_Subscribe:==== >>>", "purchaseSubscriptionProduct list size: " + productDetailsList.size());
                        
                        // Same outcome rules as the one-time path: OK launches each detail, and
                        // anything else reports Failed.
                        if (result == BillingResponseCode.OK && productDetailsList != null)
                        {
                            for (ProductDetails skuDetail : productDetailsList)
                            {
                                doLaunchPurchaseSubscription(skuDetail);
                            }
                        }
                        else
                        {
                            LogAgent.d(Tag, ".purchaseSubscriptionProduct# onProductDetailsResponse# DIDNOT RECEIVE OK CODE " + result);
                            onPurchaseComplete(GoogleBillingPurchaseResultCode.Failed, null);
                        } 
                    }
                }
        );
    }

    /*
     * [DEPRECATED] warning !!!!!!!
     * only called when the ProductDetails API is not supported.
     */

    private static void purchaseSkuDeprecated(String productId, String skuType)
    {
        LogAgent.d(Tag, ".purchaseSkuDeprecated");
        
        // The SKU query takes a list, so the single ID is wrapped in one; skuType is INAPP or SUBS
        // depending on which start method called this.
        List<String> list = new ArrayList<>();
        list.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(list).setType(skuType);
        
        _billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                int result = billingResult.getResponseCode();
                LogAgent.d(Tag, ".purchaseSkuDeprecated result: " + result);
                LogAgent.d(Tag, ".purchaseSkuDeprecated details: " + skuDetailsList);
                
                // OK launches each returned SKU through the legacy flow, and any other result
                // reports Failed with an empty signature.
                if (result == BillingResponseCode.OK && skuDetailsList != null)
                {
                    for (SkuDetails skuDetail : skuDetailsList)
                    {
                        LogAgent.d(Tag, ".[DEPRECATED] SkuDetails: " + skuDetail.getSku() + ", " + skuDetail.getPrice());
                        doLaunchPurchaseSku(skuDetail);
                    }
                }
                else {
                    LogAgent.d(Tag, ".purchaseSubscriptionProduct# onProductDetailsResponse# DIDNOT RECEIVE OK CODE " + result);
                    onPurchaseComplete(GoogleBillingPurchaseResultCode.Failed, null);
                }
            }
        });
        
    }

    private static void doLaunchOneTimePurchase(ProductDetails skuDetail)
    {
        // Reads the one-time offer for the log line, which holds for the INAPP details that
        // purchaseOneTimeProduct requests.
        LogAgent.d(Tag, ".doLaunchOneTimePurchase [INAPP]: " + skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(skuDetail)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList).build();

        // Launch the billing flow
        BillingResult billingResult = _billingClient.launchBillingFlow(_currentActivity, billingFlowParams);

        // Only the launch code is logged here; the purchase result itself arrives later through
        // the client listener and onPurchaseBillResult.
        int responseCode = billingResult.getResponseCode();
        LogAgent.d(Tag, ".doLaunchOneTimePurchase : " + responseCode);

    }
    
    private static void doLaunchPurchaseSubscription(ProductDetails prodDetails)
    {
        // Takes the first offer in the list, so whichever base plan or offer is listed first is
        // the one bought.
        ProductDetails.SubscriptionOfferDetails selectedProd = prodDetails.getSubscriptionOfferDetails().get(0);
        
        Log.d("GP_Subscribe:==== >>>", "ProductDetails [SUBS]: BasePlanID - " + selectedProd.getBasePlanId() + ", OfferID - " + selectedProd.getOfferId());

        // The offer token selects the offer being bought; subscription launches set it, while the
        // one-time launch above sets none.
        String offerToken = selectedProd.getOfferToken(); 
        
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(prodDetails)
                                .setOfferToken(offerToken)
                                .build()
                );

        // Launch the billing flow
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        BillingResult billingResult = _billingClient.launchBillingFlow(_currentActivity, billingFlowParams);

        int responseCode = billingResult.getResponseCode();
        LogAgent.d(Tag, ".doLaunchPurchaseSubscription : " + responseCode);
    }

    private static void doLaunchPurchaseSku(SkuDetails skuDetail)
    {
        // Legacy launch that uses the SkuDetails object exactly as the SKU query returned it.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();

        BillingResult billingResult = _billingClient.launchBillingFlow(_currentActivity, flowParams);

        int responseCode = billingResult.getResponseCode();
        LogAgent.d(Tag, ".[DEPRECATED] doLaunchPurchaseSku : " + responseCode);
    }

    private static void onPurchaseBillResult(BillingResult billingResult, List<Purchase> list)
    {
        int responseCode = billingResult.getResponseCode();

        LogAgent.d(Tag, ".onBillResult code: " + responseCode);

        // if Paid Success
        if(responseCode == BillingResponseCode.OK && list != null)
        {
            for (Purchase purchase : list)
            {
                handlePurchase(purchase);
            }
        }

        // User Canceled
        else if(responseCode == BillingResponseCode.USER_CANCELED)
        {
            LogAgent.d(Tag, ".onPurchaseBillResult# ERROR:  User Cancelled");
            onPurchaseComplete(GoogleBillingPurchaseResultCode.Canceled, null);
        }

        // Already own the Item.
        else if(responseCode == BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            LogAgent.d(Tag, ".onPurchaseBillResult# User ITEM_ALREADY_OWNED");

            // An already-owned item is reported as Failed, not Success, and nothing is consumed on
            // this path.
            onPurchaseComplete(GoogleBillingPurchaseResultCode.Failed, null);
        }
        else
        {
            //ERROR
            onPurchaseComplete(GoogleBillingPurchaseResultCode.Canceled, null);
        }
    }

    private static String getPurchaseSignture(Purchase purchase)
    {
        // Every failure and cancel path passes null, so those reports carry an empty string
        // instead of JSON.
        if(purchase == null) return "";
        
        String signature = purchase.getSignature();
        String signatureData = purchase.getOriginalJson();
        LogAgent.d(Tag, ".signature: " + signature);
        LogAgent.d(Tag, ".signatureData: " +  signatureData);

        // The signature and the raw purchase JSON are URL-encoded before they go into the JSON
        // object, so a receiver must decode these two fields; the token, package and product ID
        // stay unencoded.
        signature = URLEncoder.encode(signature);
        signatureData = URLEncoder.encode(signatureData);

        String sToken = purchase.getPurchaseToken();
        String packageName = purchase.getPackageName();
        // Uses the first product in the purchase as its ID, so a purchase with several products
        // reports only the first.
        String productId = purchase.getSkus().get(0); // productId is called Sku ??? 

        // These key names are what the purchase-complete handler receives, so renaming one changes
        // what the receiver must read.
        JSONObject jsonObject = new JSONObject();
        String siginture = "";

        try
        {
            jsonObject.put("signature", signature);
            jsonObject.put("signatureData", signatureData);
            jsonObject.put("zPurToken", sToken);
            jsonObject.put("packageName", packageName);
            jsonObject.put("skuName", productId);

            // If any put throws, the stack trace is printed and the empty string is returned
            // instead.
            siginture = jsonObject.toString();

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return siginture;
    }

    private static void handlePurchase(Purchase purchase)
    {
        // Purchases in any other state, such as pending, are neither acknowledged nor consumed,
        // and no handler call follows for them.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            String sToken = purchase.getPurchaseToken();
            LogAgent.d(Tag, ".HandlePurchase Token: " + sToken);

            // Success is reported right after acknowledge or consume is started, without waiting
            // for its result, so a later failure there does not change the report.
            String productId = purchase.getSkus().get(0); // productId is called Sku ???
            
            // Subs
            if(isSubscribingProduct(productId))
            {
                // Subscriptions are acknowledged rather than consumed; the acknowledge result is
                // only logged.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(sToken).build();
                _billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                    {
                        LogAgent.d(Tag, ".acknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    }
                });
            }
            // Consume
            else
            {
                // Any ID not in the subscription list is consumed, so the product can be bought
                // again; only the consume code is logged.
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(sToken).build();
                _billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s)
                    {
                        LogAgent.d(Tag, ".onConsumeResponse: " + billingResult.getResponseCode());
                    }
                });
            }

            // success
            onPurchaseComplete(GoogleBillingPurchaseResultCode.Success, purchase);
        }
    }

    private static void onPurchaseComplete(GoogleBillingPurchaseResultCode resultCode, Purchase purchase)
    {
        // Builds the signature string first, then hands the enum's int value and that string to
        // the handler; with no handler set, the outcome appears only in the log.
        String sign = getPurchaseSignture(purchase);
        
        LogAgent.d(Tag, ".onPurchaseComplete# resultCode: " + resultCode + ", purchaseSignture: " + sign);

        if(_purchaseCompleteHandler != null)
        {
            _purchaseCompleteHandler.OnInvoke(resultCode.GetValue(), /*stringVal:*/sign);
        }
    }

    public static void startSubscribe(String productId)
    {
        LogAgent.d(Tag, ".startSubscribe# skuid: " + productId);
        
        // Subscriptions take the same feature check as one-time purchases, but query and launch
        // the product as SUBS.
        startSubscriptionPurchase(productId);
    }
    private static void startSubscriptionPurchase(String productId)
    {
        Log.d("GP_Subscribe:==== >>>", "startSubscriptionPurchase: " + productId);

        // check if the ProductDetails API is supported
        boolean isNewBilling = checkIsFeatureSupported();
        if(isNewBilling)
        {
            purchaseSubscriptionProduct(productId);
        }
        else
        {
            //[DEPRECATED] check !!!!!!!
            purchaseSkuDeprecated(productId, BillingClient.SkuType.SUBS);
        }
    }
    
    /**
     * Returns the activity set by setActivity, or Unity's current activity when none was set; used
     * by initialize and showToast.
     */
    private static Activity getCurrentActivity()
    {
        if(_currentActivity == null) {
            return UnityPlayer.currentActivity;
        }

        return _currentActivity;
    }
    
    private static void showToast(String message)
    {
        // Does nothing unless enableToast(true) was called.
        if(_isToastEnabled) {
            Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
