/*
 * Robolectric tests for paywall rules: how PaywallUiEntityFactory groups plans by period, how
 * PeriodFormatter words a Period, and which message PurchaseErrorMapper gives for each failure.
 * The plan() helper builds each plan and derives its sku and displayed price from the name, the
 * period and the micros.
 */
package paywall

import android.app.Application
import app.paywall.StringIds
import app.subscription.Available
import app.subscription.Purchased
import billing.BillingException
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Period
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaywallPlanRulesTest {
    private val app get() = RuntimeEnvironment.getApplication() as Application

    /**
     * sku joins the name and the ISO period, giving for example "gold.P1M". Price is whole pounds
     * from integer division, so 9_000_000 micros shows as "£9".
     */
    private fun plan(name: String, period: Period, micros: Long, bought: Boolean = false) = Paywall.PaywallPlan(
        name = name, sku = "$name.$period", period = period, price = "£${micros / 1_000_000}", priceMicros = micros,
        cta = "Join", ctaUrl = null, title = name, description = null, icon = null,
        state = if (bought) Purchased("token", true) else Available
    )

    @Test
    fun plansAreGroupedByPeriodShortestFirstAndKeptOnlyWhereEachPeriodOffersThem() {
        val goldMonth = plan("gold", Period.ofMonths(1), 9_000_000)
        val silverMonth = plan("silver", Period.ofMonths(1), 4_000_000)
        val goldYear = plan("gold", Period.ofYears(1), 90_000_000)
        // Only "gold" is in the required subscriptions, which is why silver is dropped.
        val entity = PaywallUiEntity.PaywallUiEntityFactory()
            .create(Paywall(plans = listOf(goldYear, goldMonth, silverMonth)), setOf("gold"))

        // silver has no yearly plan, so the monthly period keeps gold alone
        assertEquals(listOf(Period.ofMonths(1), Period.ofYears(1)), entity.periodPlans.keys.toList())
        // Plans come out ordered by period, shortest first, whatever order they were given in.
        assertEquals(listOf(goldMonth, goldYear), entity.plans)
        assertEquals(true, entity.hasPlanChoice)
        assertEquals(0, entity.getSelectedPlanIndex())

        // a member who holds a plan is shown its period only, and cheaper plans are not on offer
        val held = entity.copyWith(goldYear.copy(state = Purchased("token", true)))
        assertEquals(listOf(Period.ofYears(1)), held.periodPlans.keys.toList())
        // The monthly gold plan at 9_000_000 micros costs less than the held yearly one at
        // 90_000_000, so its card is not available.
        assertEquals(false, PlanCardItem(goldMonth, true, goldYear.priceMicros).isAvailable)
    }

    /**
     * Rebuilds the entity with the plan that has the same sku swapped for bought, keeping the same
     * required subscriptions.
     */
    private fun PaywallUiEntity.copyWith(bought: Paywall.PaywallPlan) = PaywallUiEntity.PaywallUiEntityFactory()
        .create(Paywall(plans = paywall.plans.map { if (it.sku == bought.sku) bought else it }), requiredSubscriptions)

    @Test
    fun periodsReadAsTheirLargestUnitAndWholeWeeks() {
        val formatter = PeriodFormatter(app)
        // One year and six months is shown by its largest unit only.
        assertEquals("1 year", formatter.formatPeriod(Period.of(1, 6, 0)).toString())
        assertEquals("2 weeks", formatter.formatPeriod(Period.ofDays(14)).toString())
        // Ten days is not a whole number of weeks, so it stays in days, while fourteen days
        // becomes two weeks.
        assertEquals("10 days", formatter.formatPeriod(Period.ofDays(10)).toString())
        assertEquals("3 mos", formatter.formatPeriodCompact(Period.ofMonths(3)).toString())
    }

    @Test
    fun purchaseErrorsAreToldApartTimeoutsBeforeLostConnections() {
        val mapper = PurchaseErrorMapper(app)
        // SocketTimeoutException is a subclass of IOException, so the mapper must test for it
        // first, or a timeout would read as a lost connection.
        assertEquals(app.getString(StringIds.CONNECTION_TIMEOUT), mapper.getErrorMessage(SocketTimeoutException()))
        assertEquals(app.getString(uk.co.valroro.lippert.R.string.no_internet_connection), mapper.getErrorMessage(IOException()))
        assertEquals(
            app.getString(StringIds.ITEM_ALREADY_OWNED),
            mapper.getErrorMessage(BillingException(BillingException.ErrorCode.ITEM_ALREADY_OWNED, "owned"))
        )
        // Any exception that is not otherwise mapped gets the fatal billing message.
        assertEquals(app.getString(StringIds.BILLING_ERROR_FATAL), mapper.getErrorMessage(IllegalStateException()))
    }
}
