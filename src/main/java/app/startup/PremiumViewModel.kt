/*
 * Works out whether a signed-in user of a premium app should be treated as premium, and posts the
 * answer once as an Event. Nothing happens without stored login data. Otherwise the premium-app
 * check runs on io. Only when that check is true is the paywall fetched, and its closed flag is
 * inverted. Results arrive through postValue, so observers get them on the main thread.
 */
package app.startup

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import events.Event
import session.LoginDataVault
import paywall.GetPaywall
import paywall.asSingle
import app.premium.IsPremiumApp
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.CompositeDisposable

class PremiumViewModel(
    private val getPaywall: GetPaywall,
    private val isPremiumApp: IsPremiumApp,
    private val loginDataVault: LoginDataVault
) : ViewModel() {

    private val disposables = CompositeDisposable()

    private val mutablePremium = MutableLiveData<Event<Boolean>>()
    val premium: LiveData<Event<Boolean>> = mutablePremium

    fun loadPremiumStatus() {
        // A null login means nothing is posted and premium keeps its previous value.
        if (loginDataVault.load() == null) return
        val premiumObservable = isPremiumApp()
            .subscribeOn(Schedulers.io())
            .flatMap { isPremiumApp ->
                if (isPremiumApp) {
                    getPaywall.asSingle()
                        .subscribeOn(Schedulers.io())
                        .map { !it.isClosed() }
                } else {
                    Single.just(false)
                }
            }

        premiumObservable.subscribeBy(
            onError = { },
            onSuccess = { isPremium -> mutablePremium.postValue(Event(isPremium)) }
        ).addTo(disposables)
    }
}
