/*
 * Drives Google Play Billing purchases for one-time products and subscriptions and reports the
 * results to a Lua callback. setActivity builds the BillingClient and starts connecting, retrying
 * while billing is unavailable. startPurchase and startSubscribe record the purchase kind in
 * is_sub, then query product details. They use the ProductDetails API when the client supports it
 * and the SkuDetails API otherwise, and launch a billing flow for each product returned. Results
 * come back through the PurchasesUpdatedListener into onPurchaseBillResult and handlePurchase,
 * which consume or acknowledge the purchase and send a JSON message to Lua on the GL thread.
 */
package com.oblevel.app;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillApi {

    /**
     * Lua handle that receives every JSON result. The first start call sets it while it is still
     * 0, and it is never released here. Handles passed to later start calls are therefore ignored,
     * and while it stays 0 onLuaCallback sends nothing.
     */
    public static int gpPurchaseCallback = 0;
    public static Activity mActivity;
    /**
     * Written by each start call and read when a purchase update arrives. A purchase is therefore
     * consumed or acknowledged according to the most recent start call, not by the product's own
     * type.
     */
    private static int is_sub; // 0: pay , 1: subscribe

    /**
     * Remaining setup attempts after BILLING_UNAVAILABLE. It is decremented before the check, so
     * starting from 3 the failures go 2 (retry), 1 (retry), 0 (stop). That allows at most three
     * setups in all, and the count is never restored.
     */
    private static int recnn_times = 3;

    /**
     * Response code of the latest setup attempt, appended to every query error sent to Lua; it
     * keeps its initial value until the first setup finishes.
     */
    public static int connect_retcode = 202103;

    private static BillingClient billingClient;
    private static PurchasesUpdatedListener purchaseUpdateListener;


    /**
     * Must run before any start call, because every billing method uses billingClient; each call
     * replaces the client with a newly built one.
     */
    public static void setActivity(Activity activity) {
        mActivity = activity;
        Log.d("GP_PURCHASE:==== >>>", "Init and connect >>>>>>");
        purchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                 onPurchaseBillResult(billingResult, purchases);
            }
        };

        // enablePendingPurchases lets the client deliver purchases that are not yet paid.
        // handlePurchase acts only on PURCHASED ones, so pending purchases produce no Lua message.
        billingClient =  BillingClient.newBuilder(mActivity)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build();
        doConnectGp();

    }

    private static void doConnectGp() {
       // Start the setup. This is asynchronous and the specified listener will be called once setup complete.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int retCode = billingResult.getResponseCode();
                String retMsg = billingResult.getDebugMessage();
                // Stored before the code is examined, so even a successful setup overwrites the
                // value that error messages report.
                connect_retcode = retCode;
                Log.d("GP_PURCHASE:==== >>>", "ConnectGp CODE:>>>>>>> "+retCode+":"+retMsg);

                // Only BILLING_UNAVAILABLE triggers a retry; any other failure code is just stored
                // in connect_retcode, and no retry follows.
                if (retCode ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d("GP_PURCHASE:==== >>>", "ConnectGp SUCCESS");
                } else  if (retCode ==  BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    // retry a limited number of times
                    recnn_times --;
                    Log.d("GP_PURCHASE:==== >>>", "ConnectGp Retry:>>>>>>> "+recnn_times);
                    if(recnn_times > 0)
                        doConnectGp();

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("GP_PURCHASE:==== >>>", "ConnectGp Discnn !!!!");
            }
        });

    }

    /**
     * Only the first non-zero callback is kept. is_sub is set to 0 before the query, so
     * handlePurchase later consumes the item instead of acknowledging it.
     */
    public static void startPurchase(String productIdInApp, int gpCallback) {
        if (gpPurchaseCallback ==0) {
            gpPurchaseCallback = gpCallback;
        }
        Log.d("GP_PURCHASE:==== >>>", "startPurchase: "+productIdInApp);
        is_sub = 0;
        startOneTimePurchase(productIdInApp);
    }

    public static void startSubscribe(String productIdInApp, int gpCallback) {
        if (gpPurchaseCallback ==0) {
            gpPurchaseCallback = gpCallback;
        }
        Log.d("GP_Subscribe:==== >>>", "startSubscribe: "+productIdInApp);
        is_sub = 1;
        startSubscriptionPurchase(productIdInApp);
    }

    /**
     * Chooses the query API by whether the client supports PRODUCT_DETAILS. Any non-OK answer
     * sends the request down the SkuDetails path with type INAPP.
     */
    private static void startOneTimePurchase(String productIdInApp) {
        Log.d("GP_PURCHASE:==== >>>", "startOneTimePurchase: "+productIdInApp);

        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        Log.d("GP_PURCHASE:==== >>>", "isFeatureSupported: "+result.getResponseCode());

        if(result.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            purchaseOneTimeProduct(productIdInApp);
        } else {
            purchaseSkuDeprecated(productIdInApp, BillingClient.SkuType.INAPP);
        }
    }
    /**
     * Queries a single INAPP product and launches a billing flow for each returned entry. An OK
     * answer with an empty list launches nothing and sends nothing to Lua.
     */
    private static void purchaseOneTimeProduct(String productIdInApp) {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productIdInApp)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // check billingResult
                        int result = billingResult.getResponseCode();
                        Log.d("GP_PURCHASE:==== >>>", "purchaseOneTimeProduct result: " + result);
                        Log.d("GP_PURCHASE:==== >>>", "purchaseOneTimeProduct list size: " + productDetailsList.size());
                        if (result ==  BillingClient.BillingResponseCode.OK &&  productDetailsList != null) {
                            for (ProductDetails details : productDetailsList) {
                                doLaunchOneTimePurchase(details);
                            }
                        } else {
                            // Failure code 2 carries the query code and the setup code run
                            // together; for example, response 4 with setup 0 gives
                            // GP_BILL_ERR.purchaseOneTimeProduct:code4conn_ret:0.
                            onLuaCallback("2", "GP_BILL_ERR.purchaseOneTimeProduct:code" + result + "conn_ret:"+connect_retcode);
                        }
                    }
                }
        );
    }

    /**
     * Same query flow as purchaseOneTimeProduct, but for type SUBS, launching through
     * doLaunchPurchaseSubscription.
     */
    private static void purchaseSubscriptionProduct(String productIdInApp) {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productIdInApp)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // check billingResult
                        int result = billingResult.getResponseCode();
                        Log.d("GP_Subscribe:==== >>>", "purchaseSubscriptionProduct result: " + result);
                        Log.d("GP_Subscribe:==== >>>", "purchaseSubscriptionProduct list size: " + productDetailsList.size());
                        if (result ==  BillingClient.BillingResponseCode.OK &&  productDetailsList != null) {
                            for (ProductDetails details : productDetailsList) {
                                doLaunchPurchaseSubscription(details);
                            }
                        } else {
                            Log.d("GP_Subscribe:==== >>>", "DIDNOT RECEIVE OK CODE "+result);
                            onLuaCallback("2", "GP_BILL_ERR.purchaseSubscriptionProduct:code" + result + "conn_ret:"+connect_retcode);
                        }
                    }
                }

        );

    }
    /**
     * Legacy path taken when PRODUCT_DETAILS is unsupported. prodType is the SkuType passed by the
     * caller, INAPP or SUBS, and errors reach Lua as code 2, as on the other paths.
     */
    private static void  purchaseSkuDeprecated(String productIdInApp, String prodType) {

        List<String> s = new ArrayList<>();
        s.add(productIdInApp);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(s).setType(prodType);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> list) {
                        // check billingResult
                        int result = billingResult.getResponseCode();
                        Log.d("GP_PURCHASE:==== >>>", "purchaseSkuDeprecated result: " + result);
                        Log.d("GP_PURCHASE:==== >>>", "purchaseSkuDeprecated details: " + list);

                        if (result ==  BillingClient.BillingResponseCode.OK &&  list != null) {
                            for (SkuDetails details : list) {
                                Log.d("GP_PURCHASE:==== >>>", "[DEPRECATED] SkuDetails: " + details.getSku() + ", " + details.getPrice());
                                doLaunchPurchaseSku(details);
                            }
                        } else {
                            onLuaCallback("2", "GP_BILL_ERR.purchaseSkuDeprecated:code" + result + "conn_ret:"+connect_retcode);
                        }
                    }
                });
    }

    /**
     * The result of launchBillingFlow is only logged; the purchase outcome arrives later through
     * purchaseUpdateListener.
     */
    private static void doLaunchOneTimePurchase(ProductDetails productDetails) {

        Log.d("GP_PURCHASE:==== >>>", "ProductDetails [INAPP]: " + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());

        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(mActivity, billingFlowParams);
        Log.d("GP_PURCHASE:==== >>>", "doLaunchOneTimePurchase : " + billingResult.getResponseCode());
    }

    private static void doLaunchPurchaseSubscription(ProductDetails productDetails) {
        // Takes the first subscription offer in the list, so whichever offer comes first is the
        // one bought. Its offer token is what setOfferToken needs to launch a subscription flow.
        ProductDetails.SubscriptionOfferDetails selectedOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
        Log.d("GP_Subscribe:==== >>>", "ProductDetails [SUBS]: BasePlanID - " + selectedOfferDetails.getBasePlanId() + ", OfferID - " + selectedOfferDetails.getOfferId() );
        String  offerToken = selectedOfferDetails.getOfferToken();

        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(offerToken)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(mActivity, billingFlowParams);
        Log.d("GP_PURCHASE:==== >>>", "doLaunchPurchaseSubscription : " + billingResult.getResponseCode());
    }

    /**
     * SkuDetails already carry their type, so this one builder serves both INAPP and SUBS.
     */
    private static void doLaunchPurchaseSku(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(mActivity, params);
        Log.d("GP_PURCHASE:==== >>>", "[DEPRECATED] doLaunchPurchaseSku : " + billingResult.getResponseCode());
    }


    /**
     * Maps the update code to Lua. OK with purchases goes to handlePurchase for each item.
     * USER_CANCELED, and every other code except ITEM_ALREADY_OWNED, sends 1. OK with a null list
     * also falls through to the final branch and sends 1.
     */
    private static void onPurchaseBillResult(BillingResult billingResult,
                                             List<Purchase> purchases) {
        int retcode = billingResult.getResponseCode();
        Log.d("GP_PURCHASE:==== >>>", "onBillResult code: " + retcode);

        if (retcode ==  BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
        //cancel by USER
        else if (retcode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("GP_PURCHASE:==== >>>", "onBillResult ERROR:  User Cancelled");
            onLuaCallback("1", "");
            // Handle an error caused by a user cancelling the purchase flow.
        } else if(retcode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already owned item is only logged, so Lua gets no answer for that request.
            Log.d("GP_PURCHASE:==== >>>", "onBillResult  User ITEM_ALREADY_OWNED");
        }  else {
            // Handle any other error code.
           onLuaCallback("1", "");
        }
    }

    /**
     * Builds the space-separated string Lua receives: signature, original JSON, purchase token,
     * package name and first SKU. The first two are URL-encoded so their spaces become + and
     * cannot split a field; token and package are used as they are.
     */
    private static String getPurchaseSignture(Purchase purchase) {
        //save data for callback
        String signture = purchase.getSignature();
        String signtureData = purchase.getOriginalJson();
        Log.d("GP_PURCHASE:==== >>>", "signture: " +signture);
        Log.d("GP_PURCHASE:==== >>>", "signtureData: " +signtureData);
        signture = URLEncoder.encode(signture);
        signtureData = URLEncoder.encode(signtureData);

        String purchaseToken = purchase.getPurchaseToken();
        String packageName  = purchase.getPackageName();
        // Only the first SKU is reported, so a purchase covering several products names just one
        // of them.
        String product_id  = purchase.getSkus().get(0);
        String purchase_res = signture + " " + signtureData + " " + purchaseToken + " " +  packageName+ " " + product_id;

        return purchase_res;
    }

    private static void handlePurchase(Purchase purchase) {
        // Any state other than PURCHASED, such as pending, sends nothing to Lua.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String consumePurchase = purchase.getPurchaseToken();
            Log.d("GP_PURCHASE:==== >>>", "HandlePurchase Token: " + consumePurchase);

            // Subscriptions are acknowledged and one-time items are consumed, which lets them be
            // bought again; in both cases the result is only logged.
            if (is_sub == 1) {
                /* SUBSCRIBE case */
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(consumePurchase)
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // process result
                        Log.d("GP_PURCHASE:==== >>>", "acknowledgePurchase: " + billingResult.getResponseCode() + " " +  billingResult.getDebugMessage());
                    }
                });

            } else {
                /* INAPP case */
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(consumePurchase)
                                .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(final BillingResult billingResult, String outToken) {
                        int retcode = billingResult.getResponseCode();
                        Log.d("GP_PURCHASE:==== >>>", "onConsumeResponse: " +retcode);
                    }
                });
            }

            // Lua is told 0 as soon as the acknowledge or consume request is sent, without waiting
            // for its result.
            String purSignture = getPurchaseSignture(purchase);

            Log.d("GP_PURCHASE:==== >>>", "purchaseSignture: " + purSignture);
            onLuaCallback("0",purSignture);

        }

    }


    /**
     * Sends a JSON string with retCode and purToken. retCode is 0 for a purchase, 1 for a cancel
     * or update error and 2 for a query error. With no callback set, it returns right after
     * logging.
     */
    private static void onLuaCallback(String retCode, String purToken) {
        Log.d("GP_PURCHASE:==== >>>", "onLuaCallback: " + retCode);
        if (gpPurchaseCallback == 0)
            return;

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("retCode", retCode);
            jsonObject.put("purToken", purToken);
        } catch (JSONException e) {
        }
        ((Cocos2dxActivity)mActivity).runOnGLThread(new Runnable() {
            public void run() {
                Log.d("GP_PURCHASE:==== >>>", "callLuaFunctionWithString: ");
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(gpPurchaseCallback, jsonObject.toString());
            }
        });
    }

    /////////////////////////// Subscription Start ////////////////////////////////
    private static void startSubscriptionPurchase(String productIdInApp) {
        // Mirror of startOneTimePurchase for subscriptions, falling back to SkuType.SUBS.
        Log.d("GP_Subscribe:==== >>>", "startSubscriptionPurchase: "+productIdInApp);
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK){
            purchaseSubscriptionProduct(productIdInApp);
        } else {
            purchaseSkuDeprecated(productIdInApp, BillingClient.SkuType.SUBS);
        }
    }


    /////////////////////////// Subscription End //////////////////////////////////
}
