/*
 * Works out which account sources a viewer needs to watch the live stream. It fetches the app
 * configuration through Retrofit and, depending on one flag, consults the paywall.
 * fetchRequiredSubscriptions is the entry point, and resolveSubscriptions chooses one of three
 * paths. An empty result means no subscription is needed.
 */
package uk.co.valroro.domain.livechat.data

import app.billing.SubscriptionPlanMapper2
import app.billing.SubscriptionRestrictionsDto
import com.google.gson.annotations.SerializedName
import retrofit2.http.GET
import retrofit2.Retrofit
import io.reactivex.Single
import app.billing.domain.AccountSource
import paywall.GetPaywall
import paywall.optionalIfBilling

class GetLiveStreamRequiredSubscription(retrofit: Retrofit, private val getPaywall: GetPaywall, private val getRequiredSubscription: SubscriptionPlanMapper2) {

    private val configurationApi = retrofit.create(ConfigurationApi::class.java)

    /**
     * A null flag filters plans against the full paywall, true goes through the billing-dependent
     * paywall, and false returns an empty list with no further call.
     */
    private fun resolveSubscriptions(it: ConfigurationApi.Dto): Single<List<AccountSource>> = if (it.livestreamPremiumRequired == null)
        fetchFromPaywall(it)
    else if (it.livestreamPremiumRequired) fetchOptionalIfBillable(it)
    else Single.just(emptyList())

    /**
     * A closed paywall yields an empty list. A missing livestream block, or one with null
     * restrictions, yields a single fallback source. Otherwise the plans are filtered by those
     * restrictions.
     */
    fun fetchOptionalIfBillable(it: ConfigurationApi.Dto): Single<List<AccountSource>> = getPaywall.optionalIfBilling()
            .map { paywall ->
                if (paywall.isClosed()) emptyList()
                // Without configured plan restrictions the default source is required
                else it.liveStream
                        ?.takeIf { liveStream -> liveStream.subscriptionPlanRestrictions != null }
                        ?.let { liveStream -> getRequiredSubscription.filterSubscriptionPlans(paywall, liveStream) }
                        ?: listOf(AccountSource.fallback())
            }

    /**
     * With no livestream block the result is an empty list, so nothing is required.
     */
    fun fetchFromPaywall(configurationDto: ConfigurationApi.Dto): Single<List<AccountSource>> = getPaywall()
            .map { paywall ->
                configurationDto.liveStream
                        ?.let { getRequiredSubscription.filterSubscriptionPlans(paywall, it) }
                        .orEmpty()
            }

    /**
     * If the configuration request fails, the Single ends with that error and no paywall lookup is
     * made.
     */
    fun fetchRequiredSubscriptions(): Single<List<AccountSource>> = configurationApi.configuration().flatMap(::resolveSubscriptions)

    interface ConfigurationApi {
        @GET("/api/v1/configuration")
        fun configuration(): Single<Dto>

        // Fields missing from the JSON stay null, and a null flag sends resolution down the
        // paywall path.
        data class Dto(
                @SerializedName("livestream_premium_required")
                val livestreamPremiumRequired: Boolean? = null,

                @SerializedName("livestream")
                val liveStream: LiveStream? = null
        ) {
            data class LiveStream(
                    @SerializedName("subscription_plan_restrictions")
                    override val subscriptionPlanRestrictions: List<SubscriptionRestrictionsDto.PlanRestrictionDto>? = null
            ) : SubscriptionRestrictionsDto
        }
    }
}
