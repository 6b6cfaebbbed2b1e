/*
 * Gson-mapped paywall payload whose skus property gathers the usable subscription ids of all
 * plans.
 */
package app.billing

import com.google.gson.annotations.SerializedName

data class PaywallDto(
    @SerializedName("paywall_android_details")
    val paywallAndroidDetails: String? = null,

    @SerializedName("paywall_description")
    val paywallDescription: String? = null,

    @SerializedName("paywall_heading")
    val paywallHeading: String? = null,

    @SerializedName("plans")
    val plans: List<SubscriptionPlanDto?>? = null,
) {

    val skus: List<String> get() {
        val plans = plans.orEmpty()

        // Null plans, null subscription lists and null ids are skipped, then blank ids are
        // dropped; e.g. ids "a", "" and " " give only "a".
        return plans
            .mapNotNull { plan ->
                plan?.androidSubscriptions?.mapNotNull { it?.subscriptionIdAlt }
            }
            .flatten()
            .filterNot { it.isBlank() }
    }
}
