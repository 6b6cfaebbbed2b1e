/*
 * Defines the paywall controller contract: take an entity, reset, and publish purchase or open-URL
 * events. The factory builds both paywall containers on the fragment's root view and registers
 * each as an observer of the view lifecycle. It then wraps them in a CompositePaywallController.
 * create must run after the fragment's view exists and while it is attached, since it calls
 * requireView and requireActivity.
 */
package paywall

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import app.ext.ViewModelFactory
import androidx.lifecycle.LiveData
import paywall.Paywall
import uk.co.valroro.feature.paywall.ui.MultiTierPaywallContainer
import uk.co.valroro.feature.paywall.ui.SingleTierPaywallContainer

interface PaywallController {
    fun setEntity(paywallEntity: PaywallUiEntity)
    fun reset()

    val events: LiveData<Event>

    sealed class Event {
        data class Purchase(val plan: Paywall.PaywallPlan) : Event()
        data class OpenUrl(val url: String) : Event()
    }

    companion object Factory {
        fun create(fragment: Fragment): PaywallController {
            val rootView = fragment.requireView()
            val applicationContext = fragment.requireActivity().application

            // The paywall's own view model, which the host activity made, keeps the pending plan;
            // the plan list's is scoped to the fragment. Both outlive a view recreation while the
            // containers are rebuilt.
            val multiTierModel: PaywallViewModel by fragment.activityViewModels()
            val multiTierContainer = MultiTierPaywallContainer(
                rootView,
                PeriodFormatter(applicationContext),
                PlanCardItem.Factory(),
                multiTierModel
            )

            // Observing the view lifecycle rather than the fragment's, so the container follows
            // each view creation and destruction.
            fragment.viewLifecycleOwner.lifecycle.addObserver(multiTierContainer)

            // PlanListViewModel takes a constructor argument, so a factory supplies it instead of
            // the default no-argument creation.
            val singleTierModel: PlanListViewModel by fragment.viewModels {
                ViewModelFactory {
                    PlanListViewModel(PlanListItem.Factory(applicationContext))
                }
            }
            val singleTierContainer =
                SingleTierPaywallContainer(rootView, singleTierModel)

            fragment.viewLifecycleOwner.lifecycle.addObserver(singleTierContainer)


            return CompositePaywallController(
                singleTierContainer, multiTierContainer
            )
        }
    }
}
