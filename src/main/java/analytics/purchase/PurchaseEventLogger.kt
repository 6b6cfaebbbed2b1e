/*
 * Logs one purchase by building a PurchaseEvent from the SkuDetails, passing its price, currency
 * and Bundle to AppService, logging a fixed follow-up event, and then flushing.
 */
package analytics.purchase

import app.provider.AppService
import com.android.billingclient.api.SkuDetails
import javax.inject.Inject

class PurchaseEventLogger @Inject constructor(
    private val facebookLogger: AppService,
    private val purchaseEventFactory: PurchaseEvent.PurchaseEventFactory
    ) {

    fun logPurchase(skuDetails: SkuDetails) {
        val purchaseEvent = purchaseEventFactory.create(skuDetails)

        with(facebookLogger) {
            logPurchase(purchaseEvent.price, purchaseEvent.currency, purchaseEvent.toBundle())
            logEvent("Begin Subscription")
            // Runs after both log calls, so the flush covers the purchase and the follow-up event.
            flush()
        }
    }

    enum class PurchaseType {
        PRODUCT, SUBSCRIPTION
    }
}
