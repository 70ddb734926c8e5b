// Stand-in for Google Play Billing Library 4 (com.android.billingclient.api), only what util/BillingUtil.kt
// calls; see BillingClient.
package com.android.billingclient.api;

/** The purchase to acknowledge (confirm, as subscriptions need). */
public final class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
