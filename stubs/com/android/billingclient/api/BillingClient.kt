// Stand-in for Google Play Billing, not rebuilt: it answers on the main looper and unpaid (purchases come from
// tests only, a billing flow is canceled); its catalogue of product details starts empty.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BillingResult(val responseCode: Int, val debugMessage: String = "")
class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>)

class Purchase(val purchaseToken: String, val purchaseState: Int, var isAcknowledged: Boolean = false) {
    object PurchaseState { const val PURCHASED = 1; const val PENDING = 2 }
}

class ProductDetails(val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val offerToken: String? = null)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}
fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(billingResult: BillingResult) }

/** The builder of every params class. */
class Params {
    var productId = ""
    var purchaseToken = ""
    var productList = listOf<Params>()
    fun setProductId(id: String) = apply { productId = id }
    fun setPurchaseToken(token: String) = apply { purchaseToken = token }
    fun setProductList(list: List<Params>) = apply { productList = list }
    /**
     * These setters drop their argument, whereas Play Billing's builders keep it.
     */
    fun setProductType(type: String) = this
    fun enableOneTimeProducts() = this
    fun setProductDetailsParamsList(list: List<Params>) = this
    fun setProductDetails(details: ProductDetails) = this
    fun setOfferToken(token: String) = this
    fun build() = this
    companion object { fun newBuilder() = Params() }
}

typealias PendingPurchasesParams = Params
typealias QueryPurchasesParams = Params
typealias AcknowledgePurchaseParams = Params
class QueryProductDetailsParams {
    class Product { companion object { fun newBuilder() = Params() } }
    companion object { fun newBuilder() = Params() }
}
class BillingFlowParams {
    class ProductDetailsParams { companion object { fun newBuilder() = Params() } }
    companion object { fun newBuilder() = Params() }
}

class BillingClient {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1; const val FEATURE_NOT_SUPPORTED = -2; const val OK = 0; const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3; const val ITEM_UNAVAILABLE = 4; const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7; const val ITEM_NOT_OWNED = 8; const val NETWORK_ERROR = 12
    }
    object ProductType { const val INAPP = "inapp" }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var purchasesListener: PurchasesUpdatedListener
    private lateinit var stateListener: BillingClientStateListener
    var isReady = false

    fun setListener(listener: PurchasesUpdatedListener) = apply { purchasesListener = listener }
    fun enablePendingPurchases(params: Params) = this
    /**
     * Checks nothing, whereas Play Billing's build throws without a purchases listener or
     * pending-purchase support.
     */
    fun build() = this

    internal fun answer(code: Int, then: (BillingResult) -> Unit) = main.post { then(BillingResult(code)) }

    /**
     * Always answers OK, where Play can report an error such as BILLING_UNAVAILABLE.
     */
    fun startConnection(listener: BillingClientStateListener) {
        stateListener = listener
        answer(BillingResponseCode.OK) { isReady = true; listener.onBillingSetupFinished(it) }
    }

    // for tests
    fun dropConnection() = answer(BillingResponseCode.SERVICE_DISCONNECTED) { isReady = false; stateListener.onBillingServiceDisconnected() }

    /**
     * Ignores params and posts every purchase in the shared list, where Play lists only the
     * requested product type.
     */
    fun queryPurchasesAsync(params: Params, listener: PurchasesResponseListener) =
        answer(BillingResponseCode.OK) { listener.onQueryPurchasesResponse(it, purchases.toList()) }

    fun acknowledgePurchase(params: Params, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        answer(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED, listener::onAcknowledgePurchaseResponse)
    }

    fun launchBillingFlow(activity: Activity, params: Params) = BillingResult(BillingResponseCode.OK)
        .also { answer(BillingResponseCode.USER_CANCELED) { purchasesListener.onPurchasesUpdated(it, null) } }

    companion object {
        val catalogue = mutableMapOf<String, ProductDetails>() // the store's products by id
        val purchases = mutableListOf<Purchase>() // what the user owns
        fun newBuilder(context: Context) = BillingClient()
    }
}

suspend fun BillingClient.queryProductDetails(params: Params) = suspendCoroutine { continuation ->
    answer(BillingClient.BillingResponseCode.OK) {
        continuation.resume(ProductDetailsResult(it, params.productList.mapNotNull { p -> BillingClient.catalogue[p.productId] }))
    }
}
