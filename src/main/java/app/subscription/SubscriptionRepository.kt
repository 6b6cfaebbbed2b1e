package app.subscription

import android.util.Log
import app.account.AccountRepository
import app.paywall.GetPaywall
import app.paywall.Paywall
import app.paywall.optionalPaywall
import ne.a
import ne.j
import od.j_2
import od.o_2

class SubscriptionRepository(
    private val accountRepository: AccountRepository,
    private val getPaywall: GetPaywall
) {
    private val sessionTrigger: pe.b_2<Unit> = pe.b_2.M0()
    private val subscriptionSubject: pe.a_2<Boolean> = pe.a_2.M0()

    private val subscriptions = sd.b_2()

    val subscriptionState: o_2<Boolean>

    /**
     * The == true check means no value yet counts as not subscribed.
     */
    val isSubscribed: Boolean get() = subscriptionSubject.O0() == true

    /**
     * The check pipeline is set up before the first refresh() emits, so that trigger has a
     * subscriber.
     */
    init {
        subscribePaywallCheck()
        this.refresh()
        this.subscriptionState = subscriptionSubject.m0()
    }

    private fun subscribePaywallCheck() {
        sessionTrigger
            .u0(oe.a_2.c())
            .z0 {
                // With no current account, the paywall is not loaded for this trigger.
                if (accountRepository.getCurrentAccount() == null) j_2.g() else loadPurchaseState()
            }
            .g0(rd.a_2.a())
            .j(onNext = {
                subscriptionSubject.e(it)
            })
            .a(subscriptions)
    }

    /**
     * Each call starts a new purchase check.
     */
    fun refresh() {
        sessionTrigger.e(Unit)
    }

    private fun loadPurchaseState(): j_2<Boolean> {
        // A failure to load the paywall is logged under the "SubscriptionRepository" tag.
        return getPaywall.optionalPaywall()
            .g { error -> Log.e("SubscriptionRepository", "Failed to acquire fresh paywall", error) }
            .C()
            .q()
            .o { paywall: Paywall -> paywall.products.any { it.purchased } }
    }

    companion object
}
