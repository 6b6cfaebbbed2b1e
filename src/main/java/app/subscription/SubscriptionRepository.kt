/*
 * Tracks whether the signed-in account has bought any paywall product and publishes the answer as
 * a replayed Boolean stream. Each refresh() pushes a trigger through one long-lived pipeline. With
 * no account the pipeline skips the load; otherwise it loads the paywall. The result is delivered
 * on the main thread into a BehaviorSubject, which is exposed read-only as subscriptionState.
 */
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
import paywall.optionalPaywall
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import javax.inject.Inject
import javax.inject.Singleton
import io.reactivex.Maybe
import io.reactivex.Observable

@Singleton
class SubscriptionRepository @Inject constructor(
    private val accountRepository: AccountRepository,
    private val getPaywall: GetPaywall
) {
    private val sessionTrigger: PublishSubject<Unit> = PublishSubject.create()
    private val subscriptionSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()

    private val subscriptions = CompositeDisposable()

    val subscriptionState: Observable<Boolean>

    /**
     * This is false both before the first result arrives and when nothing has been purchased.
     */
    val isSubscribed: Boolean get() = subscriptionSubject.value == true

    init {
        // The pipeline must subscribe before refresh() runs, because a PublishSubject does not
        // replay earlier triggers to later subscribers.
        subscribePaywallCheck()
        this.refresh()
        this.subscriptionState = subscriptionSubject.hide()
    }

    private fun subscribePaywallCheck() {
        sessionTrigger
            .subscribeOn(Schedulers.io())
            .switchMapMaybe {
                if (accountRepository.getCurrentAccount() == null) Maybe.empty() else loadPurchaseState()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                subscriptionSubject.onNext(it)
            })
            .addTo(subscriptions)
    }

    fun refresh() {
        sessionTrigger.onNext(Unit)
    }

    private fun loadPurchaseState(): Maybe<Boolean> {
        return getPaywall.optionalPaywall()
            .doOnError { error -> Log.e("SubscriptionRepository", "Failed to acquire fresh paywall", error) }
            .onErrorComplete()
            .map { paywall: Paywall -> paywall.products.any { it.purchased } }
    }

    companion object
}
