package uk.co.valroro.domain.livechat.data

import app.billing.SubscriptionPlanMapper2
import app.billing.SubscriptionRestrictionsDto
import com.google.gson.annotations.SerializedName
import http.HttpGet
import network.RestClient
import rx.Single2
import subscription.AccountSource
import subscription.GetPaywall
import subscription.PaywallOptional

/**
 * Works out which subscriptions gate the live stream; an empty list means none is required.
 */
class GetLiveStreamRequiredSubscription(retrofit: RestClient, private val getPaywall: GetPaywall, private val getRequiredSubscription: SubscriptionPlanMapper2) {

    private val configurationApi = retrofit.create(ConfigurationApi::class.java)

    /**
     * A missing flag derives the requirement from the plan restrictions alone. True requires a
     * subscription unless one is active. False leaves the stream open.
     */
    private fun resolveSubscriptions(it: ConfigurationApi.Dto): Single2<List<AccountSource>> = if (it.livestreamPremiumRequired == null)
        fetchFromPaywall(it)
    else if (it.livestreamPremiumRequired) fetchOptionalIfBillable(it)
    else Single2.just(emptyList())

    fun fetchOptionalIfBillable(it: ConfigurationApi.Dto): Single2<List<AccountSource>> = PaywallOptional.optionalIfBilling(getPaywall)
            .map { paywall ->
                if (paywall.hasActiveSubscription()) emptyList()
                // Without configured plan restrictions the default source is required
                else it.liveStream
                        ?.takeIf { liveStream -> liveStream.subscriptionPlanRestrictions != null }
                        ?.let { liveStream -> getRequiredSubscription.filterSubscriptionPlans(paywall, liveStream) }
                        ?: listOf(AccountSource.fallback())
            }

    /**
     * Unlike fetchOptionalIfBillable, this never checks for an active subscription. With no
     * livestream section it gives an empty list.
     */
    fun fetchFromPaywall(configurationDto: ConfigurationApi.Dto): Single2<List<AccountSource>> = getPaywall()
            .map { paywall ->
                configurationDto.liveStream
                        ?.let { getRequiredSubscription.filterSubscriptionPlans(paywall, it) }
                        .orEmpty()
            }

    fun fetchRequiredSubscriptions(): Single2<List<AccountSource>> = configurationApi.configuration().flatMap(::resolveSubscriptions)

    interface ConfigurationApi {
        @HttpGet("/api/v1/configuration")
        fun configuration(): Single2<Dto>

        // A key missing from the JSON leaves its field null, and resolveSubscriptions treats null
        // as its own case.
        data class Dto(
                @SerializedName("livestream_premium_required")
                val livestreamPremiumRequired: Boolean? = null,

                @SerializedName("livestream")
                val liveStream: LiveStream? = null
        ) {
            // Implements SubscriptionRestrictionsDto so it can be passed straight to
            // filterSubscriptionPlans.
            data class LiveStream(
                    @SerializedName("subscription_plan_restrictions")
                    override val subscriptionPlanRestrictions: List<SubscriptionRestrictionsDto.PlanRestrictionDto>? = null
            ) : SubscriptionRestrictionsDto
        }
    }
}
