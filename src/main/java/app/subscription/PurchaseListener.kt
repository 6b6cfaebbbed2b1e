package app.subscription

import uk.co.valroro.disciple.core.repository.subscription.model.value.IabPurchase

/** Hears how a purchase of one product goes. */
interface PurchaseListener {
    fun onPurchaseInProgress(sku: String)
    fun onPurchaseCompleted(purchase: IabPurchase)
    fun onPurchaseFailed(sku: String, errorMessage: String)
}
