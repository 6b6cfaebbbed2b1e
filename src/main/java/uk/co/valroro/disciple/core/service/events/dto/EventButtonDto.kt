/*
 * Gson maps an event button's JSON onto this class. Every field is nullable with a null default,
 * so keys missing from the JSON stay null. It implements SubscriptionRestrictionsDto through its
 * plan-restriction list.
 */
package uk.co.valroro.disciple.core.service.events.dto

import app.billing.SubscriptionRestrictionsDto

import com.google.gson.annotations.SerializedName

data class EventButtonDto(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("secret")
    val secret: Boolean? = null,
    @SerializedName("subscription_plan_restrictions")
    override val subscriptionPlanRestrictions: List<SubscriptionRestrictionsDto.PlanRestrictionDto>? = null
) : SubscriptionRestrictionsDto
