/*
 * Lifecycle observer that, on its owner's ON_CREATE, takes a navigator factory from the Hilt
 * singleton component and builds a navigator bound to that fragment or activity; launch forwards
 * to it. Before ON_CREATE, or for an owner that is neither a Fragment nor a FragmentActivity,
 * navigator stays null and launch does nothing.
 */
package uk.co.valroro.feature.paywall.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import paywall.PaywallNavigator

internal class PaywallNavigationApi : LifecycleEventObserver, PaywallNavigator {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        val paywallNavigationFactory: PaywallNavigator.PaywallNavigatorFactory
    }

    private var navigator: PaywallNavigator? = null

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                navigator = when (source) {
                    is Fragment -> {
                        // requireContext throws if the fragment is not attached when ON_CREATE
                        // arrives.
                        EntryPoints.get(source.requireContext().applicationContext, Dependencies::class.java)
                            .paywallNavigationFactory.forFragment(source)
                    }
                    is FragmentActivity -> {
                        EntryPoints.get(source.applicationContext, Dependencies::class.java)
                            .paywallNavigationFactory.forActivity(source)
                    }
                    else -> null
                }
            }
            else -> Unit
        }
    }

    override fun launch(subscriptions: Set<String>, handleResult: ((PaywallNavigator.PurchaseResult) -> Unit)?) {
        // When navigator is null the call is silently dropped and handleResult is never invoked.
        navigator?.launch(subscriptions, handleResult)
    }
}
