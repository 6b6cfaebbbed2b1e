/*
 * Declares the plan restrictions list a DTO carries and reports whether it holds any non-null
 * entry, treating a null list as none.
 */
package app.billing

import com.google.gson.annotations.SerializedName

interface SubscriptionRestrictionsDto {

    val subscriptionPlanRestrictions: List<PlanRestrictionDto>?

    fun hasRestrictions() =
            subscriptionPlanRestrictions.orEmpty().filterNotNull().isNotEmpty()

    data class PlanRestrictionDto(
            @SerializedName("subscription") val subscription: SubscriptionPlanDto? = null
    )
}
