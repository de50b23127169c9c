/*
 * Holds the premium state for this process and drives Play Billing around it. register() and
 * launch() both go through connect(), which builds one shared BillingClient on first use and runs
 * their step once it is ready. Store results arrive at onPurchasesUpdated. Both that path and
 * register()'s owned-purchase query feed takePurchases, the only place premium turns true. A
 * screen calls register() before launch(); otherwise failures have no callback to reach and are
 * dropped.
 */
package app.premium

import android.app.Activity
import android.content.Context
import app.AppConfig
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

/**
 * Buys the premium product (the config's premium_product_id) through Google Play Billing. The app
 * is premium once the store has delivered the purchase: to onPurchasesUpdated after a purchase
 * flow, or among the owned purchases it returns when register() connects. Every purchase result,
 * and a purchase flow that cannot start, goes to the callback of the screen that registered last.
 */
object PremiumLauncher : PurchasesUpdatedListener {
    /**
     * Exposes the object to Java callers as a static field.
     */
    @JvmField
    val instance = this

    private var billingClient: BillingClient? = null
    /**
     * Kept only in memory: it starts false in each process and becomes true once takePurchases
     * sees the owned product. isPremium() therefore stays false until a register() query or a
     * purchase answers.
     */
    private var premium = false
    /**
     * Only one callback is kept, and each register() replaces the previous screen's.
     */
    private var purchaseCallback: ((BillingResult, MutableList<Purchase>?) -> Unit)? = null

    /**
     * Falls back to "premium" when the remote config is missing, lacks the key, or holds an empty
     * string.
     */
    private fun productId() = AppConfig.remoteConfig?.optString("premium_product_id").orEmpty().ifEmpty { "premium" }

    fun isPremium(): Boolean = premium

    /** Sets the screen's purchase result callback and connects, taking an owned premium purchase. */
    fun register(context: Context, callback: (BillingResult, MutableList<Purchase>?) -> Unit) {
        purchaseCallback = callback
        // A failed connection or a failed owned-purchase query is ignored here, and premium stays
        // as it was.
        connect(context, { client ->
            client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
                if (result.responseCode == BillingResponseCode.OK) takePurchases(purchases)
            }
        }, {})
    }

    /** Starts the purchase flow of the premium product. */
    fun launch(activity: Activity) {
        connect(activity, { client ->
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(productId()))
                .setType(BillingClient.SkuType.INAPP)
                .build()
            client.querySkuDetailsAsync(params) { result, skuDetails ->
                val details = skuDetails?.firstOrNull()
                if (result.responseCode != BillingResponseCode.OK || details == null) {
                    // an OK answer without the product: the product is unavailable
                    purchaseCallback?.invoke(
                        if (result.responseCode == BillingResponseCode.OK) {
                            BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_UNAVAILABLE).build()
                        } else {
                            result
                        }, null
                    )
                } else {
                    // Runs launchBillingFlow on the activity's UI thread, where the Billing
                    // library expects it to be called.
                    activity.runOnUiThread {
                        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
                    }
                }
            }
        }, { result -> purchaseCallback?.invoke(result, null) })
    }

    private fun connect(context: Context, onReady: (BillingClient) -> Unit, onFailed: (BillingResult) -> Unit) {
        // Built once with the application context, so it keeps no activity alive. This object is
        // the purchase listener, so every purchase flow reports to onPurchasesUpdated.
        val client = billingClient
            ?: BillingClient.newBuilder(context.applicationContext).setListener(this).enablePendingPurchases().build()
                .also { billingClient = it }
        if (client.isReady) {
            onReady(client)
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) onReady(client) else onFailed(billingResult)
            }

            // Nothing happens on disconnect. The client is then no longer ready, and the next
            // connect() starts the connection again.
            override fun onBillingServiceDisconnected() {}
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Premium is set before the screen's callback runs, so that callback already sees
        // isPremium() true after a successful purchase.
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) takePurchases(purchases)
        purchaseCallback?.invoke(billingResult, purchases)
    }

    /** Premium once the product is among the purchased ones; a purchase not yet acknowledged is acknowledged. */
    private fun takePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            // Only the PURCHASED state counts. A pending purchase neither grants premium nor is
            // acknowledged until a later update or query reports it as purchased.
            if (productId() in purchase.skus && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                premium = true
                if (!purchase.isAcknowledged) {
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    // The acknowledgement's result is not checked. A purchase that stays
                    // unacknowledged is sent again the next time takePurchases sees it.
                    billingClient?.acknowledgePurchase(params) {}
                }
            }
        }
    }
}
