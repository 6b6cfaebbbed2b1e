/*
 * Groups a paywall's plans by billing period for display and answers selection questions about
 * them. The nested factory sorts each period's plans by their order value. It drops plans whose
 * subscription is offered in no other period and drops periods left empty. If the paywall has a
 * default plan, it keeps only that plan's period. The entity compares equal by its three
 * constructor values. plans is rebuilt from periodPlans in map order on each read, and
 * isSinglePeriod is computed once, on first access.
 */
package paywall

import java.time.Period
import paywall.Paywall
import model.PeriodComparator

class PaywallUiEntity(
    val paywall: Paywall,
    val periodPlans: Map<Period, List<Paywall.PaywallPlan>>,
    val requiredSubscriptions: Set<String>,
) {
    /**
     * Rebuilt on every access, so indexes from getSelectedPlanIndex follow periodPlans' iteration
     * order.
     */
    val plans get() = periodPlans.values.flatten()
    /**
     * True only when all plans share one subscription id; no plans gives false. NONE mode does no
     * locking, so the first read should stay on one thread.
     */
    private val singlePeriod = lazy(LazyThreadSafetyMode.NONE) { plans.associateBy { it.subscriptionId }.size == 1 }

    /**
     * Example: plans [a, b, c] with only c's subscription required gives 2; no matching plan gives
     * null.
     */
    fun getSelectedPlanIndex(): Int? =
        plans.firstOrNull { requiredSubscriptions.contains(it.subscriptionId) }
            ?.let { plans.indexOf(it).takeIf { index -> index != -1 } }

    /**
     * Needs at least two period entries and at least one plan overall.
     */
    val hasPlanChoice: Boolean
        get() = periodPlans.size > 1 && plans.isNotEmpty()

    val isSinglePeriod: Boolean by singlePeriod

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaywallUiEntity) return false
        if (paywall != other.paywall) return false
        if (periodPlans != other.periodPlans) return false
        if (requiredSubscriptions != other.requiredSubscriptions) return false
        return true
    }

    override fun hashCode(): Int {
        var result = paywall.hashCode()
        result = 31 * result + periodPlans.hashCode()
        result = 31 * result + requiredSubscriptions.hashCode()
        return result
    }

    override fun toString(): String {
        return "PaywallUIEntity(paywall=$paywall, periodPlans=$periodPlans, requiredSubscriptions=$requiredSubscriptions)"
    }

    class PaywallUiEntityFactory {
        // When a default plan is set, only its period is kept
        fun filterRequiredPeriods(
            paywall: Paywall,
            planPeriod: Map<Period, List<Paywall.PaywallPlan>>
        ): Map<Period, List<Paywall.PaywallPlan>> {
            // Without a default plan the map is returned unchanged.
            val defaultPlan = paywall.defaultPlan ?: return planPeriod
            // If create already dropped the default plan's period, every period is removed and the
            // result is empty.
            val periods = planPeriod.keys.subtract(setOf(defaultPlan.period))
            val map = planPeriod.toMutableMap()
            for (period in periods) {
                map.remove(period)
            }
            return map.toMap()
        }

        fun create(
            paywall: Paywall,
            requiredSubscriptions: Set<String>
        ): PaywallUiEntity {
            // Linked maps keep first-seen period order until the sort below.
            val planPeriod = linkedMapOf<Period, MutableList<Paywall.PaywallPlan>>()
            // Subscription ids per period, used to test whether a subscription is also sold in
            // another period.
            val idPeriod = linkedMapOf<Period, MutableSet<String>>()

            for (plan in paywall.plans) {
                val period = plan.period
                val planPeriod1 = planPeriod[period]
                val idPeriod1 = idPeriod[period]
                if (planPeriod1 == null) {
                    planPeriod[period] = mutableListOf(plan)
                } else {
                    planPeriod1.add(plan)
                }
                if (idPeriod1 == null) {
                    idPeriod[period] = mutableSetOf(plan.subscriptionId)
                } else {
                    idPeriod1.add(plan.subscriptionId)
                }
            }

            // Only the map is copied; the lists are shared, so sorting them below also changes
            // planPeriod's lists.
            val sortedPlanPeriod = planPeriod.toSortedMap(PeriodComparator(true))
            val requiredPlanPeriod = mutableListOf<Pair<Period, List<Paywall.PaywallPlan>>>()

            for ((period, plans) in sortedPlanPeriod) {
                // Order plans if there is more than 1
                if (plans.size > 1) {
                    plans.sortWith(PlanIndexComparator())
                }
                // Example: P1M holds plans with ids {a, b} and P1Y holds {a}. For P1M the other
                // periods' ids are {a}, so only the plan with id a stays; for P1Y it stays too.
                // With one period, every plan is kept.
                val periodPlans = if (sortedPlanPeriod.size == 1) {
                    plans
                } else {
                    // Keep only plans whose subscription is also offered in another period
                    val map = idPeriod.toMutableMap()
                    map.remove(period)
                    val subscriptions = map.values.flatten().toSet()
                    plans.filterTo(mutableListOf()) { subscriptions.contains(it.subscriptionId) }
                }
                // Periods with no remaining plans are left out, so create never stores an empty
                // list.
                if (periodPlans.isNotEmpty()) {
                    requiredPlanPeriod.add(period to periodPlans)
                }
            }

            return PaywallUiEntity(
                paywall,
                filterRequiredPeriods(paywall, requiredPlanPeriod.toMap()),
                requiredSubscriptions
            )
        }

        /**
         * Sorts plans by order, ascending.
         */
        private class PlanIndexComparator : java.util.Comparator<Paywall.PaywallPlan> {
            override fun compare(o1: Paywall.PaywallPlan, o2: Paywall.PaywallPlan): Int =
                compareValues(o1.order, o2.order)
        }
    }
}
