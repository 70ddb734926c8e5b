/*
 * Drives a single purchase screen. onCreate shows a loading message, creates a BillingUtil and
 * asks it for the subscriptions; the success callback builds one button per plan, and a button's
 * click starts a purchase through the same BillingUtil. Billing callbacks reach the views only
 * through runOnUiThread, and the outcomes all land in the one txtMessage view through setMessage.
 * The BillingUtil lives as long as the activity and is disconnected in onDestroy.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.maven.mavenflip.R
import com.maven.mavenflip.util.BillingError
import com.maven.mavenflip.util.BillingUtil

/**
 * Lists the subscription plans of R.array.products_array from the store (BillingUtil) and buys the
 * chosen one. A failed query or purchase is shown in txtMessage with the store's code.
 */
class NeoFlipChoosePlanActivity : AppCompatActivity() {

    /**
     * Created in onCreate and shared by the plan query and by each purchase; it is lateinit, so
     * onDestroy relies on onCreate having set it.
     */
    private lateinit var billingUtil: BillingUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_choose_plan)
        supportActionBar?.title = getString(R.string.neoflip_choose_plan_title)

        setMessage(getString(R.string.neoflip_choose_plan_loading))
        billingUtil = BillingUtil(this)
        billingUtil.querySubscription(object : BillingUtil.OnQueryProductsListener {
            override fun onQuerySuccess(products: List<SkuDetails>) {
                // Views are touched only inside runOnUiThread, which also covers a store answer
                // delivered on a background thread.
                runOnUiThread { showPlans(products) }
            }

            override fun onQueryFailure(billingError: BillingError) {
                runOnUiThread {
                    setMessage(getString(R.string.neoflip_choose_plan_unavailable, billingError.responseCode, billingError.debugMessage))
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        billingUtil.disconnect()
    }

    private fun showPlans(products: List<SkuDetails>) {
        // An empty list leaves the "no plans" message; otherwise the loading message is cleared to
        // an empty string.
        setMessage(if (products.isEmpty()) getString(R.string.neoflip_choose_plan_none) else "")
        val layoutPlans = findViewById<LinearLayout>(R.id.layoutPlans)
        // Earlier buttons are removed first, so a second delivery of the list does not duplicate
        // the plans.
        layoutPlans.removeAllViews()
        products.forEach { product ->
            layoutPlans.addView(Button(this).apply {
                text = "${product.title} - ${product.price}"
                // Each button captures its own SkuDetails, so a click buys exactly the plan whose
                // title and price the button shows.
                setOnClickListener { buy(product) }
            })
        }
    }

    private fun buy(product: SkuDetails) {
        billingUtil.purchase(this, product, object : BillingUtil.OnPurchaseListener {
            override fun onPurchaseSuccess(purchase: Purchase) {
                runOnUiThread { setMessage(getString(R.string.neoflip_choose_plan_success)) }
            }

            override fun onPurchaseFailure(billingError: BillingError) {
                runOnUiThread {
                    setMessage(getString(R.string.neoflip_choose_plan_unpaid, billingError.responseCode, billingError.debugMessage))
                }
            }
        })
    }

    private fun setMessage(message: String) {
        findViewById<TextView>(R.id.txtMessage).text = message
    }
}
