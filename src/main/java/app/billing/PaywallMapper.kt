/*
 * Turns a paywall DTO, Play Billing SKU details, startup data and the user's purchases into a
 * Paywall model. buildPaywall matches each DTO plan to SKU details for this app's package, picks a
 * purchase state per SKU and hands each match to PlanMapper, which rejects unusable plans. The
 * results go through groupPlans, while the DTO plans are also mapped separately into
 * subscriptionPlans.
 */
package app.billing

import android.app.Application
import app.paywall.StringIds
import app.startup.StartupDto
import app.subscription.Available
import paywall.Paywall
import paywall.Paywall.PaywallPlan
import app.subscription.PurchaseState
import app.subscription.Purchased
import app.subscription.Trial
import app.subscription.Unavailable
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import java.time.Period
import java.time.format.DateTimeParseException
import javax.inject.Inject

class PaywallMapper @Inject constructor(
    private val application: Application,
    private val base64Encoder: Base64Encoder,
    private val planMapper: PlanMapper,
    private val subscriptionPlanDtoMapper: SubscriptionPlanMapper,
)  {

    // Plans with the same name stay as they are when one of them is purchased;
    // otherwise their CTA URL is cleared.
    fun groupPlans(plans: List<PaywallPlan>): List<PaywallPlan> {
        // groupBy keeps the first-seen order of names and of plans within a name, so plans named
        // A, B, A come back as A, A, B.
        return plans
            .groupBy { it.name }
            .map { planGroup ->
                val plans = planGroup.value
                val isPurchased = plans.any { it.state is Purchased }
                if (isPurchased) return@map plans

                return@map plans.map { it.copy(ctaUrl = null) }
            }
            .flatten()
    }

    fun matchSkuDetails(
        planDetails: SubscriptionPlanDto,
        skuDetailsMap: Map<String, SkuDetails>,
    ): List<SkuDetails> = planDetails.androidSubscriptions
        .orEmpty()
        .filterNotNull()
        .mapNotNull { sub ->
            val subIdAlt = sub.subscriptionIdAlt.orEmpty()
            // Entries from another package are dropped before lookup, and a missing
            // subscriptionIdAlt is looked up as an empty key; SKUs absent from the map are dropped
            // too, so the result may be empty.
            val correctPackage = sub.packageNameAlt == application.packageName

            if (!correctPackage) {
                return@mapNotNull null
            }

            skuDetailsMap[subIdAlt]
        }

    fun buildPaywall(
        dto: PaywallDto,
        skuList: List<SkuDetails>,
        startupDto: StartupDto,
        purchases: List<Purchase>,
    ): Paywall {
        val skuDetailsMap = skuList
            .associateBy { it.sku }

        val developerEligiblePlans = startupDto.eligiblePlans.orEmpty()
            .filterNotNull()
            .mapNotNull { it.planName }

        // Maps every SKU of every purchase to that purchase; a SKU found in two purchases keeps
        // the later one in the list.
        val fullPurchases = mutableMapOf<String, Purchase>().apply {
            for (purchase in purchases) {
                for (sku in purchase.skus) {
                    put(sku, purchase)
                }
            }
        }

        val planList = dto.plans.orEmpty()
            .filterNotNull()
            .map { plan ->
                val planDetails: List<SkuDetails> = matchSkuDetails(plan, skuDetailsMap)
                // Each matched SkuDetails yields its own plan, so one DTO plan with a monthly and
                // a yearly SKU gives two plans sharing a name; a null from PlanMapper drops just
                // that SKU.
                planDetails.mapNotNull { details ->
                    val planName = plan.name.orEmpty()
                    val offer = startupDto.offerFor(planName)
                    val isSubscribed = developerEligiblePlans.contains(planName)

                    val purchase = fullPurchases[details.sku]
                    // An owned purchase wins, then an offer from startup data gives Trial, and
                    // only then does membership in eligiblePlans choose between Available and
                    // Unavailable.
                    val state: PurchaseState = if (purchase != null) {
                        val purchaseToken = purchase.purchaseToken
                        val autoRenew = !purchase.isAutoRenewing
                        Purchased(purchaseToken, autoRenew)
                    } else {
                        when {
                            offer != null -> Trial(offer.isActive)
                            else -> {
                                if (isSubscribed) Available else Unavailable
                            }
                        }
                    }

                    planMapper.mapPlan(plan, details, state)
                }
            }
            .flatten()

        val description = dto.paywallDescription?.let {
            val encoded = base64Encoder.encodeBase64(it)
            encoded
        }

        // Built from every non-null DTO plan regardless of SKU matching, so plans with no
        // SkuDetails can still appear here.
        val subscriptionPlans = dto.plans.orEmpty()
            .filterNotNull()
            .mapNotNull { sub -> subscriptionPlanDtoMapper.mapPlan(sub) }

        return Paywall(
            title = dto.paywallHeading,
            description = description,
            checkoutDescription = dto.paywallAndroidDetails,
            plans = groupPlans(planList),
            subscriptionPlans = subscriptionPlans,
        )
    }

    class PlanMapper @Inject constructor(
        private val application: Application,
        private val base64Encoder: Base64Encoder,
    ) {

        fun mapPlan(
            dto: SubscriptionPlanDto,
            skuDetails: SkuDetails,
            purchaseState: PurchaseState,
        ): PaywallPlan? {
            val name = dto.name
            if (name.isNullOrBlank()) return null

            val title = dto.title
            val cta = dto.cta.let {
                if (it.isNullOrBlank())
                    application.getString(StringIds.paywall_default_cta)
                else it
            }

            val period = skuDetails.subscriptionPeriod
            if (period.isBlank()) return null
            // A blank or unparseable ISO-8601 period rejects the plan; "P1M" parses to one month
            // and passes, but "P12M" is twelve months, which is not equal to Period.ofYears(1)
            // because Period compares years, months and days separately.
            val billingPeriod = try {
                Period.parse(period)
            } catch (e: DateTimeParseException) {
                null
            } ?: return null
            if (supportedPeriods.contains(billingPeriod).not()) return null

            val description = dto.description?.let { base64Encoder.encodeBase64(it) }
            // Only a Purchased state gets a URL naming this SKU and the app package; any other
            // state links to the general subscriptions page.
            val ctaUrl = if (purchaseState is Purchased) {
                "https://play.google.com/store/account/subscriptions?sku=${skuDetails.sku}&package=${application.packageName}"
            } else {
                "https://play.google.com/store/account/subscriptions"
            }

            return PaywallPlan(
                name = name,
                sku = skuDetails.sku,
                period = billingPeriod,
                price = skuDetails.price,
                priceMicros = skuDetails.priceAmountMicros,
                cta = cta,
                ctaUrl = ctaUrl,
                title = title,
                description = description,
                icon = dto.iconUrl?.original,
                state = purchaseState,
            )
        }
    }

    /**
     * Only these two periods pass mapPlan; a plan with any other billing period is dropped.
     */
    private companion object {
        @Deprecated("Remove when the paywall is ready for using the new scheme")
        private val supportedPeriods = setOf(Period.ofMonths(1), Period.ofYears(1))
    }
}
