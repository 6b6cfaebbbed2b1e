/*
 * Wraps a Play Billing client, held in a behavior relay, as Rx streams. Each request waits for a
 * client whose connection state is CONNECTED, runs the matching call through a companion lambda,
 * and turns its BillingResult into a value, an error or an empty completion. Setup errors and
 * purchase updates arrive as BillingEvent items on a shared relay, and recoverable failures are
 * pushed back onto that same relay as Disconnected events. Query methods merge a setup-error
 * stream with the client stream, so whichever emits first settles the Single.
 */
package billing

import android.app.Activity
import billing.BillingClient as BillingService
import app.billing.BillingErrorMapper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingFlowParams
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Implements the app's own billing interface, imported under an alias because the Play library's
 * BillingClient has the same simple name. Every connected client the relay emits can serve
 * requests that are still pending.
 */
class BillingDataSource(
    private val billingErrorFactory: BillingErrorMapper,
    private val billingClient: BehaviorRelay<BillingClient>,
    private val billingClientEvents: Relay<BillingEvent>
) : BillingService {

    /**
     * If a recoverable error returns an empty Maybe, nothing is emitted and firstOrError keeps
     * waiting for the next connected client from the relay. The first list, mapped setup error or
     * call error ends the Single.
     */
    override fun querySkuDetails(skuDetailsParams: SkuDetailsParams): Single<List<SkuDetails>> =
        setupErrorStream<List<SkuDetails>>()
            .mergeWith(
                connectedClientStream()
                    .flatMapMaybe {
                        querySkuDetailsSingle(skuDetailsParams, this, it)
                    }
            )
            .firstOrError()

    /**
     * A listener error becomes an Observable error, which ends the whole merged stream for that
     * subscriber, so later PurchasesUpdated events are not delivered to it.
     */
    override fun purchaseUpdates(): Observable<List<Purchase>> =
        billingClientEvents
            .filter { it is BillingEvent.PurchasesUpdateListenerError }
            .ofType(BillingEvent.PurchasesUpdateListenerError::class.java)
            .flatMap { Observable.error<List<Purchase>>(billingErrorFactory.mapBillingResult(it.billingResult)) }
            .mergeWith(
                billingClientEvents
                    .filter { it is BillingEvent.PurchasesUpdated }
                    .ofType(BillingEvent.PurchasesUpdated::class.java)
                    .map { it.purchases }
            )

    /**
     * The answer comes from the companion's subscriptions check, run on the first connected
     * client; take(1) then singleOrError yields that Boolean or the first setup error.
     */
    override fun isFeatureSupported(feature: String): Single<Boolean> =
        setupErrorStream<Boolean>()
            .mergeWith(connectedClientStream().map { it.isSubscriptionSupported })
            .take(1)
            .singleOrError()

    override fun queryPurchases(skuType: String): Single<List<Purchase>> =
        setupErrorStream<List<Purchase>>()
            .mergeWith(connectedClientStream().flatMapMaybe { queryPurchasesSingle(skuType, this, it) })
            .firstOrError()

    /**
     * Unlike the queries, no setup-error stream is merged here. The Completable completes after
     * the first OK launch and errors only on a non-recoverable result; while no client is
     * connected it stays pending.
     */
    override fun launchBillingFlow(
        activity: Activity,
        flowParams: BillingFlowParams
    ): Completable = connectedClientStream()
        .flatMapMaybe { launchBillingFlowSingle(activity, flowParams, this, it) }
        .firstElement()
        .ignoreElement()

    /**
     * firstOrError completes on the first OK acknowledgement; a recoverable failure yields
     * nothing, and the next connected client is tried.
     */
    override fun acknowledgePurchase(acknowledgePurchaseParams: AcknowledgePurchaseParams): Completable =
        connectedClientStream()
            .flatMapMaybe { acknowledgePurchaseSingle(acknowledgePurchaseParams, this, it) }
            .firstOrError()
            .ignoreElement()

    /**
     * Same retry behaviour as acknowledgePurchase, using consumeAsync.
     */
    override fun consume(consumeParams: ConsumeParams): Completable =
        connectedClientStream()
            .flatMapMaybe { consumeSingle(consumeParams, this, it) }
            .firstOrError()
            .ignoreElement()

    /**
     * Reads the relay's latest client without subscribing; a missing client, or one that is not
     * ready, is left alone.
     */
    override fun close() {
        val closingClient = billingClient.value
        if (closingClient != null && closingClient.isReady) {
            closingClient.endConnection()
        }
    }

    /**
     * Passes through the relay's current client on subscription, since a behavior relay replays
     * its latest value, and every later client, but only those whose connection state is
     * CONNECTED.
     */
    private fun connectedClientStream(): Observable<BillingClient> =
        billingClient.filter { it.connectionState == BillingClient.ConnectionState.CONNECTED }

    /**
     * Never emits values; a SetupError event is mapped through the error mapper and signalled as
     * an error of whatever type the caller needs for merging.
     */
    private fun <T> setupErrorStream(): Observable<T> =
        billingClientEvents
            .filter { it is BillingEvent.SetupError }
            .ofType(BillingEvent.SetupError::class.java)
            .flatMap { Observable.error<T>(billingErrorFactory.mapBillingResult(it.billingResult)) }

    /**
     * Each lambda receives the data source explicitly so it can reach the private relay and
     * mapper. The async ones check isDisposed first because the library callback may fire after
     * the subscriber has gone.
     */
    private companion object {
        val acknowledgePurchaseSingle: (AcknowledgePurchaseParams, BillingDataSource, BillingClient) -> Maybe<BillingResult> =
            { acknowledgePurchaseParams, dataSource, billingClient ->
                Maybe.create<BillingResult> { emitter ->
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                        if (!emitter.isDisposed()) {
                            when {
                                billingResult.isOk() -> emitter.onSuccess(billingResult)
                                // Publishing Disconnected and completing empty lets the caller's
                                // flatMapMaybe drop this attempt and wait for another connected
                                // client instead of failing.
                                billingResult.isRecoverableError() -> {
                                    dataSource.billingClientEvents.accept(
                                        BillingEvent.Disconnected(billingClient)
                                    )
                                    emitter.onComplete()
                                }
                                else -> emitter.onError(dataSource.billingErrorFactory.mapBillingResult(billingResult))
                            }
                        }
                    }
                }
            }

        val consumeSingle: (ConsumeParams, BillingDataSource, BillingClient) -> Maybe<BillingResult> =
            { consumeParams, dataSource, billingClient ->
                Maybe.create<BillingResult> { emitter ->
                    billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                        if (!emitter.isDisposed()) {
                            when {
                                billingResult.isOk() -> emitter.onSuccess(billingResult)
                                billingResult.isRecoverableError() -> {
                                    dataSource.billingClientEvents.accept(
                                        BillingEvent.Disconnected(billingClient)
                                    )
                                    emitter.onComplete()
                                }
                                else -> emitter.onError(dataSource.billingErrorFactory.mapBillingResult(billingResult))
                            }
                        }
                    }
                }
            }

        /**
         * launchBillingFlow returns its BillingResult synchronously, so plain Maybe factories
         * replace Maybe.create.
         */
        val launchBillingFlowSingle: (Activity, BillingFlowParams, BillingDataSource, BillingClient) -> Maybe<BillingResult> =
            { activity, billingFlowParams, dataSource, billingClient ->
                val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
                when {
                    billingResult.isOk() -> Maybe.just(billingResult)
                    billingResult.isRecoverableError() -> {
                        dataSource.billingClientEvents.accept(
                            BillingEvent.Disconnected(billingClient)
                        )
                        Maybe.empty<BillingResult>()
                    }
                    else -> Maybe.error<BillingResult>(dataSource.billingErrorFactory.mapBillingResult(billingResult))
                }
            }

        val querySkuDetailsSingle: (SkuDetailsParams, BillingDataSource, BillingClient) -> Maybe<List<SkuDetails>> =
            { skuDetailsParams, dataSource, billingClient ->
                Maybe.create<List<SkuDetails>> { emitter ->
                    billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
                        if (!emitter.isDisposed()) {
                            when {
                                billingResult.isOk() -> when {
                                    // An OK result with a null list is treated as a fatal error
                                    // rather than as an empty result.
                                    skuDetailsList != null -> emitter.onSuccess(skuDetailsList)
                                    else -> emitter.onError(
                                        dataSource.billingErrorFactory.fatalError(
                                            "querySkuDetailsAsync succeeds with OK, but returns null list. " +
                                                "Looks like an invalid state on the Google Billing Client side."
                                        )
                                    )
                                }
                                billingResult.isRecoverableError() -> {
                                    dataSource.billingClientEvents.accept(
                                        BillingEvent.Disconnected(billingClient)
                                    )
                                    emitter.onComplete()
                                }
                                else -> emitter.onError(dataSource.billingErrorFactory.mapBillingResult(billingResult))
                            }
                        }
                    }
                }
            }

        /**
         * Wraps queryPurchasesAsync with the same OK, recoverable and error branches as the other
         * async lambdas.
         */
        val queryPurchasesSingle: (String, BillingDataSource, BillingClient) -> Maybe<List<Purchase>> =
            { skuType, dataSource, billingClient ->
                Maybe.create<List<Purchase>> { emitter ->
                    billingClient.queryPurchasesAsync(skuType) { billingResult, purchases ->
                        if (!emitter.isDisposed()) {
                            when {
                                billingResult.isOk() -> emitter.onSuccess(purchases)
                                billingResult.isRecoverableError() -> {
                                    dataSource.billingClientEvents.accept(
                                        BillingEvent.Disconnected(billingClient)
                                    )
                                    emitter.onComplete()
                                }
                                else -> emitter.onError(dataSource.billingErrorFactory.mapBillingResult(billingResult))
                            }
                        }
                    }
                }
            }

        /**
         * Only an OK response counts as supported; any other code, including a disconnect, gives
         * false rather than an error.
         */
        val BillingClient.isSubscriptionSupported: Boolean
            get() {
                val billingResult = isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                return billingResult.isOk()
            }
    }
}
