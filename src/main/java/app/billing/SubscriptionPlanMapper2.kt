/*
 * Maps subscription restrictions to AccountSource values and returns them, unless any restricted
 * id matches a Google plan on the paywall, in which case it returns an empty list.
 */
package app.billing

import app.billing.domain.AccountSource
import paywall.Paywall

class SubscriptionPlanMapper2(private val subscriptionPlanDtoMapper: SubscriptionPlanMapper){
    fun filterSubscriptionPlans(paywall: Paywall, subscriptionScope: SubscriptionRestrictionsDto): List<AccountSource> {
        val list = mapRestrictions(subscriptionScope)
        // Keyed by plan id; with duplicate ids associateBy keeps the last plan.
        val googlePlans = paywall.plans
            .filter { plan -> plan.isGooglePlan }
            .associateBy { plan -> plan.id }
        // Empty as soon as any restricted plan is among the paywall's plans
        return list.firstOrNull { restriction ->
            googlePlans[restriction.id] != null
        }?.let { emptyList<AccountSource>() } ?: list

    }

    /**
     * A null list, null entries and entries without a subscription are all skipped.
     */
    fun mapRestrictions(subscriptionScope: SubscriptionRestrictionsDto): List<AccountSource> =
        subscriptionScope.subscriptionPlanRestrictions
            .orEmpty()
            .filterNotNull()
            .mapNotNull { planRestriction ->
                planRestriction.subscription?.let { subscriptionPlanDtoMapper.mapPlan(it) }
            }
}
