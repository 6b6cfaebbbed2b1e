package billing

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import io.reactivex.Observable
import paywall.Paywall

/** Buys a plan of the paywall in the store, reporting each stage that the purchase reaches. */
interface PurchaseFlow {
    fun purchase(activity: Activity, plan: Paywall.PaywallPlan, paywall: Paywall): Observable<PurchaseItem>
}

/** A purchase of a plan, and how far it has got. */
data class PurchaseItem(
    val plan: Paywall.PaywallPlan,
    val purchase: Purchase,
    val product: SkuDetails,
    val stage: PurchaseStage
) {
    enum class PurchaseStage { GOOGLE_PURCHASED, API_VERIFIED, GOOGLE_ACKNOWLEDGED }
}

object BillingErrors {
    fun skuNotFound(productId: String) =
        BillingException(BillingException.ErrorCode.ITEM_UNAVAILABLE, "The store has no product $productId")
}
