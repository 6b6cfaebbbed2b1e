package app.billingmodel

import analytics.purchase.PurchaseEventLogger
import com.android.billingclient.api.SkuDetails
import uk.co.valroro.disciple.core.repository.subscription.model.value.IabProduct

/** A product as the store describes it. */
class SkuDetailsProduct(val skuDetails: SkuDetails) : IabProduct {
    override val productId: String get() = skuDetails.sku
    override val type: String get() = skuDetails.type
    override val price: String get() = skuDetails.price
}

/** Logs the choice of a product for the marketing analytics; other products log nothing. */
fun IabProduct.productSelectedEvent(): (PurchaseEventLogger) -> Unit = { logger ->
    (this as? SkuDetailsProduct)?.let { logger.logPurchase(it.skuDetails) }
}
