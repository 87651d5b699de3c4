// Stand-in for the billing service, which can't be had here, behind the Play Billing Library's
// calls. Its catalogue is the products the store lists for this app, read once from
// stubs/store/products.json (the store's JSON) under the project root. It answers unpaid: a
// purchase flow ends as cancelled by the user. Only a test's own call may add a product
// (addProduct), hold a purchase (holdPurchase), make the next purchase paid (payNextPurchase), drop
// the service's connection (disconnectService) or empty the store (resetStore). A purchase it makes
// is signed with HMAC-SHA256 under a key made at start, and held until consumed. Answers come on
// the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<>();
    private static final List<Purchase> sHeld = new ArrayList<>();
    private static boolean sPayNext;
    private static boolean sServiceUp = true;
    private static final byte[] sSigningKey = new byte[32];

    static {
        new SecureRandom().nextBytes(sSigningKey);
        try {
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/store/products.json")), "UTF-8"));
            for (int i = 0; i < catalogue.length(); i++) {
                addProduct(catalogue.getJSONObject(i).toString());
            }
        } catch (IOException | JSONException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // ---- a test's own calls ----
    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        sProducts.put(details.getSku(), details);
    }

    public static synchronized Purchase holdPurchase(String sku, String obfuscatedAccountId) throws JSONException {
        Purchase purchase = makePurchase(sku, obfuscatedAccountId);
        sHeld.add(purchase);
        return purchase;
    }

    public static synchronized void payNextPurchase() {
        sPayNext = true;
    }

    public static synchronized void disconnectService() {
        sServiceUp = false;
    }

    public static synchronized void resetStore() {
        sProducts.clear();
        sHeld.clear();
        sPayNext = false;
        sServiceUp = true;
    }

    public static synchronized List<Purchase> heldPurchases() {
        return new ArrayList<>(sHeld);
    }

    // ---- the library's calls ----
    public void startConnection(final BillingClientStateListener stateListener) {
        System.out.println("BillingClient startConnection");
        main.post(new Runnable() {
            @Override
            public void run() {
                connected = sServiceUp;
                if (connected) {
                    stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
                } else {
                    stateListener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable"));
                }
            }
        });
    }

    public boolean isReady() {
        synchronized (BillingClient.class) {
            return connected && sServiceUp;
        }
    }

    public void endConnection() {
        System.out.println("BillingClient endConnection");
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        System.out.println("BillingClient querySkuDetailsAsync " + params.skusList);
        final BillingResult result = readyResult();
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skusList) {
                if (sProducts.containsKey(sku)) {
                    found.add(sProducts.get(sku));
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? found : null);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        System.out.println("BillingClient launchBillingFlow " + sku);
        final BillingResult ready = readyResult();
        if (ready.getResponseCode() != BillingResponseCode.OK) {
            return ready;
        }
        final List<Purchase> purchases = new ArrayList<>();
        final BillingResult result;
        synchronized (BillingClient.class) {
            if (!sProducts.containsKey(sku)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
            }
            for (Purchase held : sHeld) {
                if (held.getSkus().contains(sku)) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
                }
            }
            if (sPayNext) {
                sPayNext = false;
                try {
                    purchases.add(makePurchase(sku, params.obfuscatedAccountId));
                } catch (JSONException e) {
                    return result(BillingResponseCode.ERROR, e.getMessage());
                }
                sHeld.addAll(purchases);
                result = result(BillingResponseCode.OK, "");
            } else {
                result = result(BillingResponseCode.USER_CANCELED, "User canceled");
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                System.out.println("BillingClient onPurchasesUpdated " + result.getResponseCode());
                listener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases);
            }
        });
        return ready;
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        System.out.println("BillingClient queryPurchasesAsync " + skuType);
        final BillingResult result = readyResult();
        final List<Purchase> held = result.getResponseCode() == BillingResponseCode.OK ? heldPurchases() : new ArrayList<Purchase>();
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result, held);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        System.out.println("BillingClient consumeAsync " + params.purchaseToken);
        BillingResult ready = readyResult();
        if (ready.getResponseCode() == BillingResponseCode.OK) {
            ready = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
            synchronized (BillingClient.class) {
                for (Purchase held : sHeld) {
                    if (held.getPurchaseToken().equals(params.purchaseToken)) {
                        sHeld.remove(held);
                        ready = result(BillingResponseCode.OK, "");
                        break;
                    }
                }
            }
        }
        final BillingResult result = ready;
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private BillingResult readyResult() {
        return isReady() ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is disconnected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static Purchase makePurchase(String sku, String obfuscatedAccountId) throws JSONException {
        JSONObject json = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("quantity", 1)
                .put("acknowledged", false);
        if (obfuscatedAccountId != null) {
            json.put("obfuscatedAccountId", obfuscatedAccountId);
        }
        String originalJson = json.toString();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sSigningKey, "HmacSHA256"));
            String signature = Base64.encodeToString(mac.doFinal(originalJson.getBytes("UTF-8")), Base64.NO_WRAP);
            return new Purchase(originalJson, signature);
        } catch (Exception e) {
            throw new JSONException(e.toString());
        }
    }
}
