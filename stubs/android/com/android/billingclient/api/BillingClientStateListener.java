// Stand-in for Google Play Billing Library 4 (com.android.billingclient.api), only what util/BillingUtil.kt
// calls; see BillingClient.
package com.android.billingclient.api;

/** The answer to BillingClient.startConnection. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
