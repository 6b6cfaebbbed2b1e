/*
 * Drives the paywall from an activity's lifecycle. ON_CREATE subscribes to the view model's
 * premium events, ON_START builds a paywall navigator for the activity, and ON_RESUME asks for the
 * premium status again; a true event launches the paywall unless the activity is a
 * TermsPolicyActivity.
 */
package uk.co.valroro.activity

import javax.inject.Provider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import events.observeEvent
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import app.startup.PremiumViewModel
import paywall.PaywallNavigator
import paywall.PaywallNavigator.PaywallNavigatorFactory
import uk.co.valroro.domain.welcome.TermsPolicyActivity

class AppStateViewObserver(
        private val fragmentActivity: FragmentActivity,
        private val appStateViewModel: PremiumViewModel,
        private val paywallNavigationFactory: PaywallNavigatorFactory) :
        LifecycleEventObserver {

    /**
     * Hilt entry point that lets code outside injection fetch the navigator factory and a Provider
     * for the view model from the singleton component.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        fun getPaywallNavigationFactory(): PaywallNavigatorFactory
        fun getAppStateViewModelProvider(): Provider<PremiumViewModel>
    }

    /**
     * Replaced on every ON_START; it must be set before any premium event is handled, since
     * reading an unset lateinit throws.
     */
    private lateinit var paywallNavigation: PaywallNavigator

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            paywallNavigation = paywallNavigationFactory.forActivity(fragmentActivity)
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            appStateViewModel.premium.observeEvent(source) {
                if (fragmentActivity !is TermsPolicyActivity && it) {
                    paywallNavigation.launch()
                }
            }
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            appStateViewModel.loadPremiumStatus()
        }
    }
}
