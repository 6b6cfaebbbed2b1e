/*
 * Presents a store purchase as an IabPurchase.
 */
package app.billingmodel

import com.android.billingclient.api.Purchase
import uk.co.valroro.disciple.core.repository.subscription.model.value.IabPurchase

/** A purchase as the store made it. */
class PurchaseWrapper(val purchase: Purchase) : IabPurchase {
    /**
     * Only the first sku counts, and a purchase with none gives null.
     */
    override val productId: String? get() = purchase.skus.firstOrNull()
    override val purchaseToken: String get() = purchase.purchaseToken
}
