// Stand-in for Google Play Billing Library 4 (com.android.billingclient.api), only what util/BillingUtil.kt
// calls; see BillingClient.
package com.android.billingclient.api;

/** The product a billing flow buys. */
public final class BillingFlowParams {
    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
