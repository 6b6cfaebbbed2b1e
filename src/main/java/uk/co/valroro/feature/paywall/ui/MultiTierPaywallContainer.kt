/*
 * Shows plan cards in a pager, grouped by billing period, with one radio button per period in a
 * segmented group choosing which period's cards are shown. The owner must deliver ON_CREATE to
 * onStateChanged before reset or setEntity is called, because that event fills the lateinit view
 * fields and builds the adapter. setEntity stores the entity as the view model's pending result
 * and then renders it; the first list submission afterwards consumes that result and may jump the
 * pager to an index. Card callbacks become OpenUrl or Purchase events, published through events.
 */
package uk.co.valroro.feature.paywall.ui

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.viewpager2.widget.ViewPager2
import paywall.Paywall
import events.EventSubject
import java.time.Period
import me.relex.circleindicator.CircleIndicator3
import paywall.PaywallController
import paywall.PaywallUiEntity
import paywall.PaywallViewModel
import paywall.PeriodFormatter
import paywall.PlanAdapter2
import paywall.PlanCardItem
import paywall.bindIndicator
import paywall.createRadioButton
import paywall.forgotPasswordSupportText
import paywall.periodHashCode
import paywall.registerDataObserver
import paywall.setupPager
import resources.R

internal class MultiTierPaywallContainer(
    private val view: View,
    private val periodStringFactory: PeriodFormatter,
    private val planCardMapper: PlanCardItem.Factory,
    private val planCardItemViewModel: PaywallViewModel
) : PaywallController, LifecycleEventObserver {
    /**
     * Backing source for events; each adapter click callback writes a new event into it.
     */
    private val eventSubject = EventSubject<PaywallController.Event>()

    private lateinit var containerView: View
    private lateinit var emptyText: TextView
    private lateinit var viewPager: ViewPager2
    private lateinit var dotsIndicator: CircleIndicator3
    private lateinit var tierGroup: SegmentedViewGroup
    private lateinit var planCardAdapter: PlanAdapter2

    override fun reset() {
        containerView.isVisible = false
    }

    override fun setEntity(paywallEntity: PaywallUiEntity) {
        containerView.isVisible = true
        planCardItemViewModel.setPendingResult(paywallEntity)
        render(paywallEntity)
    }

    private fun render(paywallEntity: PaywallUiEntity) {
        val periodsMap: Map<Period, List<Paywall.PaywallPlan>> = paywallEntity.periodPlans

        tierGroup.isVisible = paywallEntity.hasPlanChoice
        // An empty map or an empty plan list clears the cards, and the adapter's data observer
        // then hides the pager and shows the empty text; the tier group's visibility is set above
        // in either case.
        if (periodsMap.isEmpty() || paywallEntity.plans.isEmpty()) {
            planCardAdapter.submitList(emptyList())
        } else {
            bindTierGroup(paywallEntity, planCardAdapter)
        }
    }

    private fun createPlanCardAdapter(): PlanAdapter2 {
        return PlanAdapter2(
            periodStringFactory,
            { openUrl: String -> eventSubject.value = PaywallController.Event.OpenUrl(openUrl) },
            { planCard: Paywall.PaywallPlan -> eventSubject.value = PaywallController.Event.Purchase(planCard) }
        ).also { adapter ->
            adapter.registerDataObserver {
                // Runs on every data change, so visibility always follows the current item count:
                // zero items shows only the empty text, one or more shows only the pager.
                viewPager.isVisible = adapter.itemCount >= 1
                emptyText.isVisible = adapter.itemCount == 0
                emptyText.text = emptyText.context.forgotPasswordSupportText()
            }
        }
    }

    private fun bindTierGroup(
        paywallEntity: PaywallUiEntity,
        adapter: PlanAdapter2
    ) {
        val periodsMap = paywallEntity.periodPlans
        tierGroup.removeAllViews()
        // Each radio button's id is the period's periodHashCode, and tierPlans is keyed by that
        // id, so two periods with equal hash codes collapse into one entry, with the later one
        // kept by toMap.
        val tierPlans: Map<Int, List<PlanCardItem>> = periodsMap.map { (period, tiers) ->
            val id = period.periodHashCode
            tierGroup.createRadioButton().apply {
                setId(id)
                val spannable = SpannableStringBuilder()
                val startIndex = spannable.length
                spannable.append(periodStringFactory.formatPeriod(period))
                val endIndex = spannable.length
                spannable.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                text = spannable
                tierGroup.addView(this)
            }
            val planCards = tiers.map { tier -> planCardMapper.create(tier, paywallEntity.requiredSubscriptions) }
            id to planCards
        }.toMap()

        // The old listener is removed so that the check calls below don't submit cards through a
        // listener that still holds the previous tierPlans.
        tierGroup.setOnCheckedChangeListenerDelegate(null)

        val checkedId = tierGroup.checkedRadioButtonId
        // Always keep a selection
        val displayTierId = if (checkedId == View.NO_ID) tierPlans.keys.lastOrNull() ?: checkedId else checkedId
        tierPlans[displayTierId]?.let { tierPlanCards ->
            adapter.submitPlanCards(tierPlanCards)
        }

        // Reset the check so the displayed tier is selected again
        if (checkedId != View.NO_ID) {
            tierGroup.check(0)
        }
        tierGroup.check(displayTierId)

        // The new listener captures this call's tierPlans; ids with no entry, such as the 0
        // checked above, are ignored.
        tierGroup.setOnCheckedChangeListenerDelegate { _, tierId ->
            tierPlans[tierId]?.let { tierPlans ->
                adapter.submitPlanCards(tierPlans)
            }
        }
    }

    /**
     * Each submission also consumes the pending result set in setEntity, so only the first one
     * after setEntity can move the pager, and it moves without animation.
     */
    private fun PlanAdapter2.submitPlanCards(planCards: List<PlanCardItem>) {
        submitList(planCards)
        planCardItemViewModel.consumePendingResult()?.toInt()?.let { index ->
            viewPager.setCurrentItem(index, false)
        }
    }

    private fun findViews() = with(view) {
        containerView = findViewById(R.id.multiTier)
        emptyText = findViewById(R.id.emptyText)
        viewPager = findViewById(R.id.multiTierView)
        dotsIndicator = findViewById(R.id.dotsIndicator)
        tierGroup = findViewById(R.id.tierGroup)
    }

    /**
     * findViews must run first so that viewPager exists when the adapter is attached, and the
     * indicator is bound only after the adapter is set; all other events are ignored, so nothing
     * is torn down here.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                findViews()
                planCardAdapter = createPlanCardAdapter()
                viewPager.adapter = planCardAdapter
                dotsIndicator.bindIndicator(viewPager, planCardAdapter)
                viewPager.setupPager()
            }
            else -> {
                // no-op
            }
        }
    }

    override val events: LiveData<PaywallController.Event> get() = eventSubject
}
