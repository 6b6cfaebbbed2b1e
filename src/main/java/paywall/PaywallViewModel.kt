/*
 * Loads the paywall, maps it into a UI entity and publishes load, premium, purchase and error
 * outcomes through read-only LiveData over private mutable sources. Paywall and premium loads each
 * wait for connectivity, run on the io scheduler and post their result. purchase reads the last
 * successful paywall result, so it does nothing until a refresh has posted one.
 */
package paywall

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import app.billing.SubscriptionPlanProvider
import connectivity.ConnectivityMonitor
import paywall.GetPaywall
import paywall.Paywall
import billing.PurchaseFlow
import billing.PurchaseItem
import app.subscription.Purchased
import app.subscription.Unavailable
import domain.matches
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import events.Event
import events.EventSubject
import events.postEvent
import app.premium.IsPremiumApp

/**
 * multiTierMode decides whether mapPaywall keeps every plan or only the first group of plans.
 */
class PaywallViewModel constructor(
    private val application: Application,
    private val getPaywall: GetPaywall,
    private val purchaseItem: PurchaseFlow,
    private val paywallUIEntityMapper: PaywallUiEntity.PaywallUiEntityFactory,
    private val isPremiumApp: IsPremiumApp,
    private val rxNetwork: ConnectivityMonitor,
    private val multiTierMode: Boolean
) : ViewModel() {

    /**
     * Latest paywall outcome, success or failure; purchase and isPremiumLiveData read it.
     */
    private val paywallResultSource: MutableLiveData<Result<PaywallUiEntity>> = MutableLiveData()

    val paywallLiveData: LiveData<Result<PaywallUiEntity>>
        get() = paywallResultSource

    private val disposables: CompositeDisposable = CompositeDisposable()

    private val networkConnectedSubject = EventSubject<Boolean>()

    /**
     * Starts disposed so the first purchase can dispose it unconditionally.
     */
    private var purchaseSubscription: Disposable = Disposables.disposed()
    private val purchaseResultSource: MutableLiveData<Result<PurchaseItem>> = MutableLiveData()
    val purchaseResultLiveData: LiveData<Result<PurchaseItem>>
        get() = purchaseResultSource

    /**
     * Set with value, not postValue, inside purchase, so purchase has to run on the main thread.
     */
    private val purchaseCompletedSource: MutableLiveData<Unit> = MutableLiveData()
    val purchaseCompletedLiveData: LiveData<Unit>
        get() = purchaseCompletedSource

    private val premiumSubject = EventSubject<Boolean>()

    // A loaded paywall that is not free turns the premium flag off; otherwise the flag is passed through.
    private val premiumAggregator: LiveData<Boolean> = premiumSubject.switchMap { isPremium ->
        paywallResultSource.map { paywall ->
            paywall.getOrNull()
                ?.let { !it.paywall.isFree && isPremium }
                ?: isPremium
        }
    }

    /**
     * Emits nothing until premiumSubject has a value and paywallResultSource holds a result.
     * Example: premium true with a paid paywall gives true, with a free paywall gives false, and
     * with a failed load passes true through.
     */
    val isPremiumLiveData: LiveData<Boolean>
        get() = premiumAggregator

    private val purchaseErrorSource: MutableLiveData<Event<Paywall.PaywallPlan>> = MutableLiveData()

    val purchaseErrorLiveData: LiveData<Event<Paywall.PaywallPlan>>
        get() = purchaseErrorSource

    /**
     * The first read starts watching connectivity and returns the subject it posts to; later reads
     * reuse that subject. NONE mode means the first read must not race across threads.
     */
    val premiumState: LiveData<Boolean> by lazy(LazyThreadSafetyMode.NONE) {
        rxNetwork.observeConnectivity(application)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { e -> Log.e(TAG, "onNetworkConnected", e) },
                onNext = networkConnectedSubject::postValue
            )
            .addTo(disposables)

        networkConnectedSubject
    }

    fun refresh(requiredSubscriptions: Set<String>) {
        refreshPaywall(requiredSubscriptions)
        checkPremiumApp()
    }

    /**
     * Cold: nothing is fetched until subscribed, and nothing is posted.
     */
    fun loadPaywall(requiredSubscriptions: Set<String>): Single<PaywallUiEntity> =
        getPaywall()
            .map { paywall ->
                mapPaywall(requiredSubscriptions, paywall)
            }

    private fun mapPaywall(
        requiredSubscriptions: Set<String>,
        paywall: Paywall
    ): PaywallUiEntity {
        // Outside multi-tier mode only the first non-empty group of plans is kept.
        val actualPaywall = if (multiTierMode) paywall else {
            // groupBy keeps first-seen key order, so plans in groups A, A, B, A keep the three A
            // plans; no plans gives an empty list.
            paywall.copy(
                plans = paywall.plans
                    .groupBy { it.groupId() }
                    .entries
                    .mapNotNull { it.value.takeIf { list -> list.isNotEmpty() } }
                    .firstOrNull() ?: emptyList()
            )
        }

        return paywallUIEntityMapper.create(actualPaywall, requiredSubscriptions)
    }

    fun refreshPaywall(requiredSubscriptions: Set<String>) {
        loadPaywall(requiredSubscriptions)
            .doOnSuccess(::onPaywallLoaded)
            .let {
                // andThen subscribes to the paywall load only after waitForConnection completes,
                // and a failure in either step posts a failure result. Success needs no handler
                // because doOnSuccess already posted it.
                rxNetwork.waitForConnection(application).andThen(it)
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { e ->
                    paywallResultSource.postValue(Result.failure(e))
                    Log.e(TAG, "Failed to get fresh paywall", e)
                }
            )
            .addTo(disposables)
    }

    private fun onPaywallLoaded(paywall: PaywallUiEntity) {
        paywallResultSource.postValue(Result.success(paywall))
    }

    private fun defaultPremium(e: Throwable): Boolean {
        return false
    }

    private fun logPremiumError(e: Throwable) {
        Log.e(TAG, "Failed to load isPremiumApp config", e)
    }

    fun checkPremiumApp() {
        isPremiumApp()
            .let {
                // doOnError comes before onErrorReturn, so the error is logged before being
                // replaced by false; that is why subscribeBy only needs onSuccess.
                rxNetwork.waitForConnection(application).andThen(it)
            }
            .subscribeOn(Schedulers.io())
            .doOnError { logPremiumError(it) }
            .onErrorReturn { defaultPremium(it) }
            .subscribeBy(
                onSuccess = { isPremium ->
                    premiumSubject.postValue(isPremium)
                }
            )
            .addTo(disposables)
    }

    fun purchase(activity: Activity, paywallPlan: Paywall.PaywallPlan) {
        val paywall = paywallResultSource.value
            ?.getOrNull()
            ?.paywall

        paywall?.let {

            // Keeps plans whose status is Unavailable or Purchased; the first such plan in the
            // paywall blocks the purchase even when it is not the chosen plan.
            val unavailableProduct = it.plans
                .filter { p: Paywall.PaywallPlan ->
                    val planStatus = p.status()
                    val available = !(planStatus is Unavailable || planStatus is Purchased)
                    !available
                }
                .firstOrNull { true }

            val defaultPlan = it.defaultPlan()

            // A blocking plan wins over a default mismatch. Plans [A purchased, B] report A; with
            // every plan available and a default D that does not match the chosen plan, D is
            // reported; otherwise the purchase starts.
            when {
                unavailableProduct != null -> {
                    purchaseErrorSource.postEvent(unavailableProduct)
                }
                defaultPlan != null
                        && !matches(defaultPlan, paywallPlan) -> {
                    purchaseErrorSource.postEvent(defaultPlan)
                }
                else -> {
                    purchaseCompletedSource.value = Unit

                    purchaseSubscription.dispose()

                    // Results reach purchaseResultSource only until the reference is cleared on
                    // error, on completion or in doFinally, so nothing is posted once the stream
                    // ends or is disposed.
                    val weakReference = WeakReference(purchaseResultSource)

                    // This stream is not in disposables; it is disposed by the next purchase or in
                    // onCleared.
                    purchaseSubscription =
                        purchaseItem.purchase(activity, paywallPlan, it)
                            .doFinally {
                                weakReference.clear()
                            }
                            .subscribeBy(
                                onError = { e ->
                                    Log.e(
                                        TAG,
                                        "Failed to purchase item $paywallPlan",
                                        e
                                    )

                                    weakReference.get()
                                        ?.postValue(
                                            Result.failure(e)
                                        )

                                    weakReference.clear()
                                },
                                onComplete = {
                                    weakReference.clear()
                                },
                                onNext = { item ->
                                    weakReference.get()
                                        ?.postValue(Result.success(item))
                                }
                            )
                }
            }
        }
    }

    /**
     * One-shot selected plan index: set by setPendingResult and reset by the first
     * consumePendingResult read.
     */
    private var pendingResult: Int? = null

    fun consumePendingResult(): Int? =
        pendingResult.also { pendingResult = null }

    fun setPendingResult(paywallUIEntity: PaywallUiEntity) {
        pendingResult = paywallUIEntity.getSelectedPlanIndex()
    }

    /**
     * Clears the load subscriptions and stops any running purchase. When getPaywall is a
     * SubscriptionPlanProvider, it also asks it to refresh.
     */
    override fun onCleared() {
        disposables.clear()

        purchaseSubscription.dispose()

        (getPaywall as? SubscriptionPlanProvider)?.refresh()
    }

    companion object {
        private const val TAG = "PaywallViewModel"
    }
}
