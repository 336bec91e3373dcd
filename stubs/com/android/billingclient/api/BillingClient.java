// Stand-in for Google Play Billing (not served here): com.android.billingclient.api.BillingClient.
// The store answers unpaid until a test calls ownProductForTest(sku).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    // The store's purchase of the product (null: unpaid) and whether a billing flow handed it out.
    private static volatile Purchase owned;
    private static volatile boolean handed;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the store owns sku from now on (purchased, not acknowledged); null makes it unpaid again. */
    public static void ownProductForTest(String sku) {
        owned = sku == null ? null : new Purchase(sku, UUID.randomUUID().toString());
        handed = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * The type is ignored here: the one owned purchase comes back whatever type is asked for,
     * where Play Billing filters by it.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        Purchase p = owned;
        if (p != null)
            list.add(p);
        return new Purchase.PurchasesResult(BillingResponseCode.OK, list);
    }

    /**
     * Every requested sku gets details here, even one the store does not sell; Play Billing leaves
     * unknown products out.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus)
            list.add(new SkuDetails(sku));
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /**
     * No purchase screen is shown here; a product the store does not own answers USER_CANCELED at
     * once.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase p = owned;
        if (p == null || !p.getSkus().contains(params.skuDetails.sku))
            return new BillingResult(BillingResponseCode.USER_CANCELED);
        if (handed)
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        handed = true;
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(p);
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase p = owned;
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (p != null && p.getPurchaseToken().equals(params.purchaseToken)) {
            p.acknowledged = true;
            code = BillingResponseCode.OK;
        }
        BillingResult result = new BillingResult(code);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds with no listener set, where Play Billing throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
