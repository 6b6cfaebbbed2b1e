package paywall

import paywall.Paywall.PaywallPlan

/**
 * Maps a [PaywallPlan] into an adapter displayable item.
 */
data class PlanCardItem(
    val plan: PaywallPlan,
    val isIncluded: Boolean? = null,
    private val purchasedPlanPrice: Long? = null
) {
    // A plan is available when it is included and not cheaper than the purchased plan.
    val isAvailable: Boolean
        get() {
            // A null isIncluded counts as included, so plans never checked against required
            // subscriptions stay selectable.
            val isPlanIncluded = isIncluded ?: true
            // With no purchased price to compare against, availability depends only on inclusion.
            val currentPurchasedPrice = purchasedPlanPrice ?: return (isPlanIncluded)
            // Equal prices count as available. Example: purchased 500, plan 500 gives true; plan
            // 400 gives false.
            return isPlanIncluded && plan.price() >= currentPurchasedPrice
        }

    val hasProductId: Boolean
        get() {
            return plan.isOneTimePurchase() && !plan.productId().isNullOrBlank()
        }

    /** A bought plan that the store's subscription page manages. */
    fun isManageable(): Boolean = plan.isPurchased && plan.manageUrl != null

    class Factory {

        fun create(plan: PaywallPlan, requiredSubscriptions: Set<String>): PlanCardItem {
            // One-time purchases and an empty requirement set leave isIncluded null, which
            // isAvailable treats as included.
            return if (requiredSubscriptions.isNotEmpty() && !plan.isOneTimePurchase()) {
                PlanCardItem(
                    plan = plan,
                    isIncluded = requiredSubscriptions.contains(plan.subscriptionId())
                )
            } else {
                PlanCardItem(plan)
            }
        }
    }
}
