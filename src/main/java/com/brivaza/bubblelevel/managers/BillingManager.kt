/*
 * Connects to Google Play Billing for one one-time product, unlock_pro_features, and turns
 * purchase results into the pro-features flag held by SettingsManager. The constructor starts the
 * connection. On setup success the listener resets the retry counter, requests owned in-app
 * purchases and then calls connectionCallback. On a disconnect it retries with growing delays.
 * getProductPrice caches the formatted price, processPurchases opens the purchase screen, and
 * handlePurchase acknowledges and records a purchase. BillingEventListener instances are handed
 * this manager to receive the asynchronous results.
 */
package com.brivaza.bubblelevel.managers

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import billing.BillingEventListener
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.brivaza.bubblelevel.R
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingManager(val activity: AppCompatActivity) {

    val settings: SettingsManager = SettingsManager.getInstance(activity)
    val billingClient: BillingClient

    // Connection listener to manage connection state and handle errors
    private val connectionListener: BillingClientStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("BillingManager", "BillingClient is ready.")
                retryCount = 0
                val queryParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
                // The purchases query is asynchronous, so connectionCallback below may run before
                // its results arrive.
                billingClient.queryPurchasesAsync(queryParams, BillingEventListener(this@BillingManager))
                connectionCallback?.invoke()
            } else {
                Log.e("BillingManager", "Error in BillingClient connection")
                // A failed setup is only logged; no retry is scheduled here, unlike after a
                // disconnect.
                handleBillingError(billingResult)
            }
        }

        override fun onBillingServiceDisconnected() {
            scheduleRetry()
        }

        private fun scheduleRetry() {
            if (retryCount < 5) {
                // The delay doubles with each attempt: retryCount 0 gives 1000 ms, 1 gives 2000
                // ms, and 4 gives 16000 ms. Only a successful setup resets the count to zero.
                val retryDelay = (2.0.pow(retryCount.toDouble()) * 1000).toLong() // Exponential backoff
                retryCount++
                Log.d("BillingManager", "Retrying billing connection in ${retryDelay}ms (attempt $retryCount)")
                CoroutineScope(Dispatchers.Main).launch {
                    delay(retryDelay)
                    // Reconnects with the same listener, so the outcome comes back through
                    // onBillingSetupFinished or another disconnect.
                    billingClient.startConnection(connectionListener)
                }
            } else {
                // After five failed reconnects nothing restarts the connection, and
                // getProductPrice returns null while the client is not ready.
                Log.e("BillingManager", "Exceeded maximum retry attempts for billing connection.")
            }
        }
    }

    var retryCount = 0
    var cachedPrice: String? = null
    /**
     * Set by callers; it runs each time billing setup succeeds, including after a reconnect.
     */
    var connectionCallback: (() -> Unit)? = null

    init {
        val billingEventListener = BillingEventListener(this)
        billingClient = BillingClient
            .newBuilder(activity)
            .setListener(billingEventListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()

        // Runs after the listener and the fields it uses are initialised, since they are declared
        // above this block.
        billingClient.startConnection(connectionListener)
    }

    /**
     * Once a price is cached, it is returned without touching the client. A null formattedPrice is
     * not cached, so the next call queries again. Returns null when the client is not ready, the
     * response is not OK, or no details come back.
     */
    suspend fun getProductPrice(): String? {
        if (cachedPrice != null) {
            Log.e("BillingManager", "Price: Not Null")
            return cachedPrice
        }
        Log.d("BillingManager", "Price: Null")

        if (!billingClient.isReady) {
            Log.d("BillingManager", "BillingClient is not ready.")
            return null
        }

        val productDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("unlock_pro_features")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()
        val result = withContext(Dispatchers.IO) {
            billingClient.queryProductDetails(productDetailsParams)
        }

        // Handle response from `queryProductDetails`
        return if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val productDetailsList = result.productDetailsList
            if (productDetailsList.isNotEmpty()) {
                // Access product details from the first item in the list
                val productDetails = productDetailsList[0]
                // Only the first product's one-time offer is read; a product without one leaves
                // cachedPrice null.
                cachedPrice = productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                Log.d("BillingManager", "Price: $cachedPrice")
                cachedPrice
            } else {
                Log.e("BillingManager", "Failed to fetch product price: ${result.billingResult.debugMessage}")
                null
            }
        } else {
            null
        }
    }

    /**
     * Maps known response codes to localized strings and falls back to the debug message for any
     * other code. The result is only logged and never shown to the user.
     */
    fun handleBillingError(billingResult: BillingResult) {
        val errorMessage = when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> activity.getString(R.string.billing_unavailable)
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> activity.getString(R.string.item_unavailable)
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> activity.getString(R.string.developer_error)
            BillingClient.BillingResponseCode.USER_CANCELED -> activity.getString(R.string.user_canceled)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> activity.getString(R.string.item_already_owned)
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> activity.getString(R.string.item_not_owned)
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> activity.getString(R.string.service_disconnected)
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> activity.getString(R.string.feature_not_supported)
            BillingClient.BillingResponseCode.NETWORK_ERROR -> activity.getString(R.string.network_error)
            else -> billingResult.debugMessage // Default debug message
        }
        Log.e("BillingManager", "Error: $errorMessage")
    }

    /**
     * Any state other than PURCHASED, such as a pending payment, turns the pro features off and
     * shows the locked toast.
     */
    fun handlePurchase(purchase: Purchase) {
        Log.d("BillingManager", purchase.purchaseState.toString())

        val isPurchased = purchase.purchaseState == Purchase.PurchaseState.PURCHASED

        if (isPurchased) {
            // Features are unlocked right away without waiting for the acknowledgement result,
            // which goes to a new BillingEventListener. An already acknowledged purchase skips
            // straight to unlocking.
            if (!purchase.isAcknowledged) {
                val token = purchase.purchaseToken
                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(token)
                    .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, BillingEventListener(this))
            }
            settings.setProFeaturesUnlocked(true)
            Log.d("BillingManager", "Pro Features Unlocked!")
            Toast.makeText(activity, R.string.toast_pro_features_unlocked, Toast.LENGTH_SHORT)
                .show()
        } else {
            settings.setProFeaturesUnlocked(false)
            Log.d("BillingManager", "Pro Features Locked!")
            Toast.makeText(activity, R.string.toast_pro_features_locked, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Looks up unlock_pro_features again and launches the Play purchase screen for it on the
     * activity. The purchase outcome arrives later through the listener set on billingClient, not
     * from this method. A non-OK response goes to handleBillingError, while an empty list is only
     * logged.
     */
    suspend fun processPurchases() {
        val productDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("unlock_pro_features")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()


        val result = withContext(Dispatchers.IO) {
            billingClient.queryProductDetails(productDetailsParams)
        }
        if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val productDetailsList = result.productDetailsList
            if (productDetailsList.isNullOrEmpty()) {
                Log.e("BillingManager", "Product details list is empty or null")
            } else {
                val productDetails = productDetailsList[0] // Access the first item
                val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .apply {
                                // Use the one-time offer token when one is available
                                if (productDetails.oneTimePurchaseOfferDetails != null) {
                                    // The offer token is set only when the one-time offer carries
                                    // one; otherwise the builder is left without it.
                                    productDetails.oneTimePurchaseOfferDetails!!.offerToken?.let {
                                        setOfferToken(it)
                                    }
                                }
                            }
                            .build()
                    )
                )

                // Log when the billing flow could not be launched for the activity
                billingClient.launchBillingFlow(activity, flowParams.build())
                    ?: Log.e("BillingManager", "Context is not an instance of AppCompatActivity")
            }
        } else {
            handleBillingError(result.billingResult)
        }
    }
}
