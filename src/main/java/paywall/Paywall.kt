package paywall

import app.billing.domain.AccountSource
import app.subscription.PurchaseState
import app.subscription.Purchased
import app.subscription.Trial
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

    /** The plan that the member has bought, if any. */
    val currentPlan: PaywallPlan? get() = plans.firstOrNull { it.isPurchased }

    val products: List<PaywallPlan> get() = plans

    /** The plan bought: buying another plan than this one goes through the store's subscriptions. */
    val defaultPlan: PaywallPlan? get() = currentPlan

    fun defaultPlan(): PaywallPlan? = currentPlan

    /** A paywall that sells nothing here is free. */
    val isFree: Boolean get() = plans.isEmpty()

    /**
     * A plan as the store sells it: a named tier ([group]) in one billing period. Within a tier the
     * dearer plan ranks higher ([order]), so moving to it is an upgrade.
     */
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
    ) {
        val id: String get() = name
        val productId: String get() = sku
        val group: String get() = name
        val order: Long get() = priceMicros
        val isPurchased: Boolean get() = state is Purchased
        val purchased: Boolean get() = isPurchased
        val isSubscribed: Boolean get() = isPurchased
        val purchaseState: PurchaseState get() = state

        /** Held by the member: bought, or in a trial that runs. */
        val isActive: Boolean get() = state is Purchased || (state as? Trial)?.isActive == true

        /** The store sells it; the community's own plans may not be. */
        val isGooglePlan: Boolean get() = true

        /** The community plan that it opens, as the paywall's required subscriptions name it. */
        val subscriptionId: String get() = name
        val subtitle: String get() = price
        val buttonText: String get() = cta
        val iconUrl: String? get() = icon

        /** The store's page where the member manages this subscription. */
        val manageUrl: String? get() = ctaUrl
        val url: String? get() = ctaUrl

        fun subscriptionId(): String = subscriptionId
        fun productId(): String = sku
        fun period(): Period = period
        fun price(): Long = priceMicros
        fun formattedPrice(): String = price
        fun status(): PurchaseState = state
        fun groupId(): String = group

        /** A product with no billing period is bought once. */
        fun isOneTimePurchase(): Boolean = period.isZero
    }
}

/** The token of the purchase that a plan being replaced was bought with. */
fun Paywall.PaywallPlan.toOldPurchase(): String = (state as? Purchased)?.purchaseToken.orEmpty()
