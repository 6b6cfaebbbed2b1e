package paywall

import app.billing.domain.AccountSource
import app.subscription.PurchaseState
import app.subscription.Purchased
import java.time.Period

/** The paywall of a premium community: its text and the plans that open it. */
data class Paywall(
    val title: String? = null,
    val description: String? = null,
    val checkoutDescription: String? = null,
    val plans: List<PaywallPlan> = emptyList(),
    /** The community's plans, whether or not the store sells them here. */
    val subscriptionPlans: List<AccountSource> = emptyList()
) {
    /** A plan bought opens the paywall for the member: it is closed. */
    fun isClosed(): Boolean = plans.any { it.state is Purchased }

    data class PaywallPlan(
        val name: String,
        val sku: String,
        val period: Period,
        val price: String,
        val priceMicros: Long,
        val cta: String,
        val ctaUrl: String?,
        val title: String?,
        val description: String?,
        val icon: String?,
        val state: PurchaseState
    )
}
