/*
 * Runs the single-tier paywall section of an existing view. On ON_CREATE it binds its views,
 * attaches a vertical PlanAdapter list and observes the view model's plans. Each emission updates
 * the buy text and the list. setEntity shows the section and passes the entity to the view model,
 * while reset hides it. A buy click is published on events as a Purchase.
 */
package uk.co.valroro.feature.paywall.ui

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import events.EventSubject
import paywall.PaywallController
import paywall.PaywallUiEntity
import paywall.PlanAdapter
import paywall.PlanListItem
import paywall.PlanListViewModel
import paywall.forgotPasswordSupportText
import paywall.registerDataObserver
import app.paywall.ViewIds

internal class SingleTierPaywallContainer(private val view: View, private val viewModel: PlanListViewModel) :
    PaywallController,
    LifecycleEventObserver {

    /**
     * These are set only on ON_CREATE, so calling reset or setEntity before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var containerView: View
    private lateinit var recyclerview: RecyclerView
    private lateinit var planCardAdapter: PlanAdapter
    private lateinit var emptyText: TextView
    private lateinit var buy: TextView

    private val eventSubject = EventSubject<PaywallController.Event>()

    private fun onBuyClicked(v: View) {
        // No event is emitted while no plan is selected.
        viewModel.selectedPlan()?.let { eventSubject.value = PaywallController.Event.Purchase(it.plan) }
    }

    private fun onPlansChanged(data: List<PlanListItem>) {
        buy.text = viewModel.selectedPlanId()
        planCardAdapter.submitList(data)
    }

    override fun reset() {
        containerView.visibility = View.GONE
    }

    override fun setEntity(paywallEntity: PaywallUiEntity) {
        containerView.visibility = View.VISIBLE
        viewModel.updateFromPaywall(paywallEntity)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event != Lifecycle.Event.ON_CREATE) return
        // Views are bound before the adapter is created because its data observer reads
        // recyclerview, buy and emptyText. Observing plans comes last so that the first emission
        // finds the adapter already attached.
        bindViews()
        planCardAdapter = createPlanAdapter()
        recyclerview.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        recyclerview.adapter = planCardAdapter
        buy.setOnClickListener(::onBuyClicked)
        viewModel.plans.observe(source, ::onPlansChanged)
    }

    override val events: LiveData<PaywallController.Event> get() = eventSubject

    fun createPlanAdapter(): PlanAdapter {
        // A plan click only asks the view model to invert its selection.
        return PlanAdapter { viewModel.invertSelection() }.apply {
            // The plan list and buy button are only shown when there are plans, the empty text otherwise
            registerDataObserver {
                val hasPlans = itemCount >= 1
                recyclerview.visibility = if (hasPlans) View.VISIBLE else View.GONE
                buy.visibility = if (hasPlans) View.VISIBLE else View.GONE
                // The two checks are complementary, so either the list with the buy button or the
                // empty text is visible, never both. The text is set again on every data change.
                emptyText.visibility = if (itemCount == 0) View.VISIBLE else View.GONE
                emptyText.text = emptyText.context.forgotPasswordSupportText()
            }
        }
    }

    fun bindViews() {
        containerView = view.findViewById(ViewIds.singleTier)
        emptyText = view.findViewById(ViewIds.emptyText)
        recyclerview = view.findViewById(ViewIds.singleTierView)
        buy = view.findViewById(ViewIds.buySingleTier)
    }
}
