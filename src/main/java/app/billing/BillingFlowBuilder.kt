/*
 * Builds Play Billing flow parameters either for a first purchase of one product or for a switch
 * from a current subscription plan to another. Each result is paired with the product id to
 * associate with that flow. Both builders come from replaceable factory fields, so each call
 * starts from a fresh builder and the source of builders can be substituted inside the module.
 */
package app.billing

import paywall.Paywall.PaywallPlan
import paywall.toOldPurchase
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProrationMode
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams
import com.android.billingclient.api.SkuDetails

class BillingFlowBuilder() {

    internal var newParamsBuilderFactory: () -> BillingFlowParams.Builder = { BillingFlowParams.newBuilder() }
    internal var updateParamsBuilderFactory: () -> SubscriptionUpdateParams.Builder = { SubscriptionUpdateParams.newBuilder() }

    internal fun createFlowParams(product: SkuDetails): BillingFlowParamsWrapper =
            BillingFlowParamsWrapper(
                    newParamsBuilderFactory().setSkuDetails(product).build(),
                    product.sku
            )

    internal fun createUpdateFlowParams(currentPlan: PaywallPlan, newPlan: PaywallPlan, product: SkuDetails): BillingFlowParamsWrapper {
        // Plans compare by group first, then by order. For example, moving within group A from
        // order 1 to order 2 charges a prorated price now, moving from order 2 to order 1 is
        // deferred, and any change of group charges full price immediately.
        val updateMode = when {
            // Upgrade
            newPlan.group == currentPlan.group && newPlan.order > currentPlan.order ->
                ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE

            // Downgrade
            newPlan.group == currentPlan.group && newPlan.order < currentPlan.order ->
                ProrationMode.DEFERRED

            // Plans within the same group and order
            newPlan.group == currentPlan.group && newPlan.order == currentPlan.order ->
                ProrationMode.IMMEDIATE_WITHOUT_PRORATION

            // Plans from different groups
            else ->
                ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE
        }

        // The current plan supplies the purchase token being replaced.
        val updateParams = updateParamsBuilderFactory()
                .setOldSkuPurchaseToken(currentPlan.toOldPurchase())
                .setReplaceSkusProrationMode(updateMode)
                .build()

        val params = newParamsBuilderFactory()
                .setSkuDetails(product)
                .setSubscriptionUpdateParams(updateParams)
                .build()

        // A deferred downgrade keeps the current plan's product id
        val plan = when (updateMode) {
            ProrationMode.DEFERRED -> currentPlan
            else -> newPlan
        }

        return BillingFlowParamsWrapper(params, plan.productId)
    }

}
