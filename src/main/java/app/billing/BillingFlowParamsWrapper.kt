/*
 * Pairs built billing flow parameters with the product id the builder chose for that flow.
 */
package app.billing

import com.android.billingclient.api.BillingFlowParams

data class BillingFlowParamsWrapper(
        val params: BillingFlowParams,
        val productId: String
)
