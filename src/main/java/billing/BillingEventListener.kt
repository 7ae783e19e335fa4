/*
 * Routes Play Billing callbacks to the billing manager: a non-OK response goes to its error
 * handler, and an OK one hands each returned purchase to handlePurchase in list order.
 */
package billing

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.brivaza.bubblelevel.managers.BillingManager

class BillingEventListener(val manager: BillingManager) :
    PurchasesUpdatedListener, PurchasesResponseListener, AcknowledgePurchaseResponseListener {

    /**
     * An OK update with a null list does nothing.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode != BillingResponseCode.OK) manager.handleBillingError(billingResult)
        else purchases?.forEach(manager::handlePurchase)
    }

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        // An OK query with no purchases means nothing is owned, so pro features are locked; an
        // empty list with an error, or any non-empty list, goes through the update path.
        if (purchases.isEmpty() && billingResult.responseCode == BillingResponseCode.OK) manager.settings.setProFeaturesUnlocked(false)
        else onPurchasesUpdated(billingResult, purchases)
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingResponseCode.OK) manager.handleBillingError(billingResult)
    }
}
