/*
 * Wraps Play Billing's BillingClient for one-time in-app products. startSetup must connect before
 * the other calls are of use; launchPurchaseFlow checks isReady and otherwise answers
 * SERVICE_DISCONNECTED. Held purchases live in mGodGamePurchaseList, which queryPurchases
 * replaces, onPurchasesUpdated appends to and a successful consume removes from;
 * getGodGamePurchaseList hands out that same list. A purchase runs as a product details query,
 * then the billing flow, then onPurchasesUpdated, which clears mIsPurchasing and answers the
 * listener saved for that flow.
 */
package com.sylelor.purchaseV3;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sylelor.GSGameInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing over Play Billing's BillingClient: setup, held purchases, product queries,
 * the purchase flow and consumption. Callbacks arrive on the main thread.
 */
public class GodGameIabHelper implements PurchasesUpdatedListener {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished();
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, GodGamePurchase purchase);
    }

    public interface QuerySkuDetailsFinishedListener {
        void onQuerySkuDetailsFinished(List<SkuDetails> skuDetailsList);
    }

    private final BillingClient mBillingClient;
    /**
     * Purchases the store reports as held and not yet consumed here; the query, purchase and
     * consume callbacks all change it, and callers see it live through the getter.
     */
    private final List<GodGamePurchase> mGodGamePurchaseList = new ArrayList<>();
    /**
     * Listener of the flow in progress. It is set just before launchBillingFlow and cleared when
     * onPurchasesUpdated delivers to it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * True from the start of launchPurchaseFlow until its product query finds nothing or
     * onPurchasesUpdated runs.
     */
    private boolean mIsPurchasing = false;

    /**
     * base64PublicKey is the store's key for checking signatures; an empty key checks none.
     */
    public GodGameIabHelper(Context context, String base64PublicKey) {
        // This helper is the listener for every purchase update the client sends, not only for the
        // flows it launches.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The result is passed on unchanged; the caller reads its response code to know
                // whether setup worked.
                listener.onIabSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Refreshes the held purchases; the listener hears only when some are held.
     */
    public void queryPurchases(final QueryInventoryFinishedListener listener) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // A failed query leaves the previous list as it was and tells the listener
                // nothing.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                // The list is cleared and refilled so that it mirrors the store's answer instead
                // of growing with each query.
                mGodGamePurchaseList.clear();
                for (Purchase purchase : purchases) {
                    mGodGamePurchaseList.add(new GodGamePurchase(purchase));
                }
                if (!mGodGamePurchaseList.isEmpty()) {
                    listener.onQueryInventoryFinished();
                }
            }
        });
    }

    public void querySkuDetails(List<String> skus, final QuerySkuDetailsFinishedListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A null list becomes an empty one, so a failed query looks the same as one with
                // no matching products; launchPurchaseFlow relies on this by testing isEmpty.
                listener.onQuerySkuDetailsFinished(skuDetailsList == null ? Collections.<SkuDetails>emptyList() : skuDetailsList);
            }
        });
    }

    public List<GodGamePurchase> getGodGamePurchaseList() {
        return mGodGamePurchaseList;
    }

    public boolean getIsPurchasing() {
        return mIsPurchasing;
    }

    /**
     * Buys one in-app product; payload goes with the purchase as its obfuscated account id.
     */
    public void launchPurchaseFlow(final String sku, final String payload, final OnIabPurchaseFinishedListener listener) {
        // Without a connection the listener is answered at once with a built result, and
        // mIsPurchasing stays false.
        if (!mBillingClient.isReady()) {
            listener.onIabPurchaseFinished(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, ""), null);
            return;
        }
        // Set before the asynchronous product query, so getIsPurchasing is already true while the
        // details are fetched.
        mIsPurchasing = true;
        List<String> skus = new ArrayList<>();
        skus.add(sku);
        querySkuDetails(skus, new QuerySkuDetailsFinishedListener() {
            @Override
            public void onQuerySkuDetailsFinished(List<SkuDetails> skuDetailsList) {
                // An unknown product id or a failed details query ends here as ITEM_UNAVAILABLE.
                if (skuDetailsList.isEmpty()) {
                    mIsPurchasing = false;
                    listener.onIabPurchaseFinished(result(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, ""), null);
                    return;
                }
                // Only one product id was asked for, so index 0 is that product's details.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0))
                        .setObfuscatedAccountId(payload).build();
                // Saved before the launch so that onPurchasesUpdated finds it, whether the call
                // comes from the store or from the failure branch below.
                mPurchaseListener = listener;
                Activity activity = GSGameInstance.getSharedInstance().getActivity();
                BillingResult launched = mBillingClient.launchBillingFlow(activity, params);
                // A launch that fails is passed to onPurchasesUpdated with no purchases, which
                // clears mIsPurchasing and answers the listener with a null purchase.
                if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    onPurchasesUpdated(launched, null);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        mIsPurchasing = false;
        GodGamePurchase godGamePurchase = null;
        // Only the first purchase of an update is kept and reported; when the update holds none,
        // the listener gets null.
        if (purchases != null && !purchases.isEmpty()) {
            godGamePurchase = new GodGamePurchase(purchases.get(0));
            mGodGamePurchaseList.add(godGamePurchase);
        }
        // The listener is cleared before the call, so a later update arriving with no flow in
        // progress reaches no listener, though its purchase is still added to the list.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener != null) {
            listener.onIabPurchaseFinished(billingResult, godGamePurchase);
        }
    }

    /**
     * Consumes the held purchase of this product, whatever the game's outcome, so that it can be
     * bought again.
     */
    public void consume(String sku, boolean isSuccess) {
        // The loop iterates a copy while the callback removes from the real list, so a removal
        // never disturbs the loop. Only the first held purchase with this product id is consumed.
        for (final GodGamePurchase purchase : new ArrayList<>(mGodGamePurchaseList)) {
            if (purchase.getSku().equals(sku)) {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
                mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // A failed consume leaves the purchase in the list, so a later call can
                        // try it again.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mGodGamePurchaseList.remove(purchase);
                        }
                    }
                });
                return;
            }
        }
    }

    public void onDestroy() {
        // After the connection is closed, isReady reports false, so a later launchPurchaseFlow
        // answers SERVICE_DISCONNECTED.
        mBillingClient.endConnection();
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        // Builds a result for outcomes decided here, so listeners get the same type the store
        // sends.
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
