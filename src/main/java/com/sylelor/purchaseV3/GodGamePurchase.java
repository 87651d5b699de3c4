/*
 * Wraps one Play Billing Purchase and passes through its receipt JSON, signature, token and
 * product id.
 */
package com.sylelor.purchaseV3;

import com.android.billingclient.api.Purchase;

/**
 * One store purchase as GSPurchase reports it to the game.
 */
public class GodGamePurchase {
    private final Purchase mPurchase;

    public GodGamePurchase(Purchase purchase) {
        mPurchase = purchase;
    }

    public String getOriginalJson() {
        return mPurchase.getOriginalJson();
    }

    public String getSignature() {
        return mPurchase.getSignature();
    }

    public String getSku() {
        // Only the first product id is read, so a purchase holding several reports just that one.
        return mPurchase.getSkus().get(0);
    }

    public String getToken() {
        return mPurchase.getPurchaseToken();
    }
}
