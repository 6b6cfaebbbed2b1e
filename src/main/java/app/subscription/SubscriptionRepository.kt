package app.subscription

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.schedulers.Schedulers
import android.util.Log
import app.account.AccountRepository
import paywall.GetPaywall
import paywall.Paywall
import app.paywall.optionalPaywall
import ne.a
import ne.j
import io.reactivex.Maybe
import io.reactivex.Observable

class SubscriptionRepository(
    private val accountRepository: AccountRepository,
    private val getPaywall: GetPaywall
) {
    private val sessionTrigger: PublishSubject<Unit> = PublishSubject.M0()
    private val subscriptionSubject: BehaviorSubject<Boolean> = BehaviorSubject.M0()

    private val subscriptions = CompositeDisposable()

    val subscriptionState: Observable<Boolean>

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
            .u0(Schedulers.c())
            .z0 {
                // With no current account, the paywall is not loaded for this trigger.
                if (accountRepository.getCurrentAccount() == null) Maybe.g() else loadPurchaseState()
            }
            .g0(AndroidSchedulers.a())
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

    private fun loadPurchaseState(): Maybe<Boolean> {
        // A failure to load the paywall is logged under the "SubscriptionRepository" tag.
        return getPaywall.optionalPaywall()
            .g { error -> Log.e("SubscriptionRepository", "Failed to acquire fresh paywall", error) }
            .C()
            .q()
            .o { paywall: Paywall -> paywall.products.any { it.purchased } }
    }

    companion object
}
