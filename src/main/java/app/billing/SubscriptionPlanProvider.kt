/*
 * Serves the paywall through an atomically held fetcher, built from the loader's multicast with a
 * five-second argument. invoke uses whichever fetcher is current, and refresh replaces it.
 */
package app.billing

import paywall.GetPaywall
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject

@Singleton
class SubscriptionPlanProvider @Inject constructor(private val getPaywall: PaywallLoader) : GetPaywall {

    private var currentFetcher = AtomicReference<GetPaywall>()

    /**
     * Setting the fetcher here means invoke never finds the reference empty.
     */
    init {
        createFetcher()
    }

    override fun invoke() = currentFetcher.get().invoke()

    fun refresh() {
        createFetcher()
    }

    fun createFetcher() {
        currentFetcher.set(GetPaywall(getPaywall.multicast(5, TimeUnit.SECONDS)))
    }
}
