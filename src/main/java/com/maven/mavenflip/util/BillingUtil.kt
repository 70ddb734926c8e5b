/*
 * Wraps the Play Billing client to look up products and subscriptions, launch purchases, finish
 * them, and check what the user already owns. Every request goes through onConnected, which starts
 * a connection and runs the request only after setup reports OK. This class is the client's
 * PurchasesUpdatedListener. Completed purchases are acknowledged or consumed, and only then
 * reported to onPurchaseListener, which purchase() sets before launching the flow. Query results
 * go to the listener passed with each call, and disconnect ends the client connection.
 */
package com.maven.mavenflip.util

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.maven.mavenflip.R

class BillingUtil constructor(private val context: Context) : PurchasesUpdatedListener {

    /**
     * Pending purchases are allowed here, but onPurchasesUpdated skips them because their state is
     * not PURCHASED. setListener(this) routes every purchase update to onPurchasesUpdated.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    /**
     * Shared between purchase() and onPurchasesUpdated. It holds the listener from the most recent
     * purchase() call, so a later purchase replaces an earlier one's listener.
     */
    var onPurchaseListener: OnPurchaseListener? = null

    interface OnPurchaseListener {
        fun onPurchaseSuccess(purchase: Purchase)
        fun onPurchaseFailure(billingError: BillingError)
    }

    interface OnQueryProductsListener {
        fun onQuerySuccess(products: List<SkuDetails>)
        fun onQueryFailure(billingError: BillingError)
    }

    /**
     * getPurchaseProducts receives the owned in-app purchases. hasSubscription receives whether
     * any subscription purchase was returned.
     */
    interface OnQueryPurchaseListener {
        fun getPurchaseProducts(listSku: List<Purchase>)
        fun hasSubscription(result : Boolean)
    }

    fun disconnect() {
        billingClient.endConnection()
    }

    /**
     * Wraps the single id in a one-element list, so "x" becomes ["x"], and delegates to the list
     * overload as an in-app query.
     */
    fun queryProducts(sku: String, listener: OnQueryProductsListener) {
        val skuList = ArrayList<String>().apply {
            add(sku)
        }
        queryProducts(skuList, listener)
    }

    fun queryProducts(skuList: List<String>, listener: OnQueryProductsListener) {
        queryProductsForType(
            skuList = skuList,
            type = BillingClient.SkuType.INAPP,
            listener = SkuDetailsResponseListener { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A null detail list with an OK result is turned into an empty list, so
                    // onQuerySuccess never receives null.
                    listener.onQuerySuccess(skuDetailsList ?: ArrayList())
                } else
                    listener.onQueryFailure(
                        BillingError(
                            billingResult.responseCode,
                            billingResult.debugMessage
                        )
                    )
            }
        )
    }

    fun querySubscription(listener: OnQueryProductsListener) {
        val skuList = ArrayList<String>()
        // The subscription ids come from the products_array string-array resource, not from the
        // caller.
        val array = context.resources.getStringArray(R.array.products_array)
        array.forEach {
            skuList.add(it)
        }
        queryProductsForType(
            skuList = skuList,
            type = BillingClient.SkuType.SUBS,
            listener = SkuDetailsResponseListener { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    listener.onQuerySuccess(skuDetailsList ?: ArrayList())
                } else
                    listener.onQueryFailure(
                        BillingError(
                            billingResult.responseCode,
                            billingResult.debugMessage
                        )
                    )
            }
        )
    }

    private fun queryProductsForType(
        skuList: List<String>,
        type: String,
        listener: SkuDetailsResponseListener
    ) {
        // The details query is sent only after a connection has been set up successfully.
        this.onConnected {
            billingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(type)
                    .build(),
                listener
            )
        }
    }

    // Starts the billing connection and runs the block once setup succeeds
    private fun onConnected(block: () -> Unit) {
        // When setup finishes with any code other than OK, the block is dropped and the caller's
        // listener gets no callback.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    block()
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    fun purchase(activity: Activity, product: SkuDetails, onPurchaseListener: OnPurchaseListener) {
        // Stored before connecting so that onPurchasesUpdated can find the listener when the
        // result arrives later.
        this.onPurchaseListener = onPurchaseListener
        this.onConnected {
            // Posts the launch to the activity's UI thread because the flow shows its screen over
            // that activity.
            activity.runOnUiThread {
                billingClient.launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder()
                        .setSkuDetails(product)
                        .build()
                )
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        listPurchases: MutableList<Purchase>?
    ) {
        // With an OK result, each purchase in the list is handled on its own. A null list does
        // nothing.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            listPurchases?.forEach { purchase ->
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED)
                    // Purchases that are not yet PURCHASED, such as pending ones, are skipped
                    // without any callback.
                    return@forEach
                // When the first sku id equals SkuType.SUBS, the purchase is acknowledged,
                // otherwise it is consumed. In both branches success is reported from the
                // completion callback, whose result code is not checked.
                if (purchase.skus[0] == BillingClient.SkuType.SUBS)
                    acknowledgePurchase(purchase) {
                        onPurchaseListener?.onPurchaseSuccess(purchase)
                    }
                else
                    consumePurchase(purchase) {_, _ ->
                        onPurchaseListener?.onPurchaseSuccess(purchase)
                    }
            }
        } else {
            // Every non-OK code, including a user cancel, is reported as a failure carrying the
            // response code and debug message.
            onPurchaseListener?.onPurchaseFailure(
                BillingError(
                    billingResult.responseCode,
                    billingResult.debugMessage
                )
            )
        }
    }

    /**
     * Acknowledges by purchase token over a connection opened for this call.
     */
    private fun acknowledgePurchase(purchase: Purchase, callback: AcknowledgePurchaseResponseListener) {
        onConnected {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build(),
                callback
            )
        }
    }

    fun getProductsOwned(callback : OnQueryPurchaseListener) {
        onConnected {
            // The query's result code is ignored, and the purchase list is passed straight to
            // getPurchaseProducts.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, listSkus -> callback.getPurchaseProducts(listSkus)}
        }
    }

    fun hasSubscriptions(callback : OnQueryPurchaseListener) {
        onConnected {
            // Reports true when at least one subscription purchase is returned, and false for an
            // empty list.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, listSkus -> callback.hasSubscription(listSkus.isNotEmpty())}
        }
    }

    private fun consumePurchase(purchase: Purchase, callback: ConsumeResponseListener) {
        onConnected {
            // Consuming by token removes ownership, so the in-app item can be bought again. The
            // lambda only forwards the result and token to the callback.
            billingClient.consumeAsync(
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            ) { billingResult, purchaseToken ->
                callback.onConsumeResponse(billingResult, purchaseToken)
            }
        }
    }
}
