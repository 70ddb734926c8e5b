// Stand-in for Google Play Billing Library 4 (com.android.billingclient.api), only what util/BillingUtil.kt
// calls. There is no store here, so it answers unpaid: setup succeeds (OK), product queries and billing
// flows answer BILLING_UNAVAILABLE, purchase queries an empty list. Answers arrive on the main looper.
// Only tests may stock the store, through BillingClient.TestStore; the app never touches it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Product types. */
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Response codes, with the store's public values. */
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

    /**
     * FOR TESTS ONLY: the store's products and the user's purchases. Empty by default (unpaid);
     * the app never calls this. With products stocked, product queries answer OK with the matching
     * products, and a billing flow for a stocked product answers OK with the stocked purchases of
     * that product. A purchase counts under the type of the product of its first SKU (INAPP when
     * there is no such product).
     */
    public static final class TestStore {
        public static final List<SkuDetails> products = new ArrayList<>();
        public static final List<Purchase> purchases = new ArrayList<>();

        public static void clear() {
            products.clear();
            purchases.clear();
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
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

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult unavailable() {
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (TestStore.products.isEmpty()) {
            main.post(() -> responseListener.onSkuDetailsResponse(unavailable(), null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails p : TestStore.products)
            if (params.skus.contains(p.getSku()) && p.getType().equals(params.type)) found.add(p);
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
        if (product(sku) == null) {
            final BillingResult result = unavailable();
            main.post(() -> listener.onPurchasesUpdated(result, null));
            return result;
        }
        final List<Purchase> bought = new ArrayList<>();
        for (Purchase p : TestStore.purchases) if (p.getSkus().contains(sku)) bought.add(p);
        final BillingResult ok = result(BillingResponseCode.OK, "");
        main.post(() -> listener.onPurchasesUpdated(ok, bought));
        return ok;
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = new ArrayList<>();
        for (Purchase p : TestStore.purchases) {
            SkuDetails product = p.getSkus().isEmpty() ? null : product(p.getSkus().get(0));
            if ((product == null ? SkuType.INAPP : product.getType()).equals(skuType)) owned.add(p);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result = owned(params.purchaseToken) != null
                ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        Purchase purchase = owned(params.purchaseToken);
        final BillingResult result = purchase != null
                ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        // A consumed purchase is no longer owned.
        TestStore.purchases.remove(purchase);
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    private static SkuDetails product(String sku) {
        for (SkuDetails p : TestStore.products) if (p.getSku().equals(sku)) return p;
        return null;
    }

    private static Purchase owned(String token) {
        for (Purchase p : TestStore.purchases) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }
}
