/*
 * Builds the Play Billing client and keeps it connected. create ends any earlier connection, then
 * feeds the purchase listener and connection callbacks into a PublishRelay of BillingEvents. A
 * BehaviorRelay takes the client once setup succeeds, and BillingDataSource reads both relays. A
 * Disconnected event starts the connection again, until close disposes that subscription and ends
 * the connection.
 */
package billing

import android.app.Application
import app.billing.BillingErrorMapper
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import com.android.billingclient.api.BillingClient as StoreClient

/**
 * Connects to the store and hands out [BillingDataSource]s over the connection: a client that
 * the data source reports as disconnected is connected again.
 */
class StoreBillingClientFactory @Inject constructor(private val application: Application) : BillingClient.BillingClientFactory {

    private val billingErrorMapper = BillingErrorMapper()

    /**
     * Only the latest client and its reconnect subscription are held, and close clears both.
     */
    private var storeClient: StoreClient? = null
    private var reconnection: Disposable? = null

    override fun create(): BillingClient {
        // Only one connection lives at a time, so a second create ends the first one's connection
        // and reconnect loop.
        close()
        // Replays the connected client, so a subscriber that arrives after setup still gets it.
        val client = BehaviorRelay.create<StoreClient>()
        val events = PublishRelay.create<BillingEvent>()
        // With an OK result a null purchase list becomes empty; any other result becomes an error
        // event.
        val store = StoreClient.newBuilder(application)
            .enablePendingPurchases()
            .setListener { result, purchases ->
                events.accept(
                    if (result.isOk()) BillingEvent.PurchasesUpdated(purchases.orEmpty())
                    else BillingEvent.PurchasesUpdateListenerError(result)
                )
            }
            .build()
        storeClient = store
        // Subscribed before the first connect, because the PublishRelay drops a Disconnected event
        // that has no subscriber.
        reconnection = events.ofType(BillingEvent.Disconnected::class.java).subscribe { connect(store, client, events) }
        connect(store, client, events)
        return BillingDataSource(billingErrorMapper, client, events)
    }

    private fun connect(store: StoreClient, client: BehaviorRelay<StoreClient>, events: PublishRelay<BillingEvent>) =
        store.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A failed setup only emits SetupError: the relay gets no client and no retry
                // starts.
                if (billingResult.isOk()) {
                    client.accept(store)
                    events.accept(BillingEvent.Connected(store))
                } else {
                    events.accept(BillingEvent.SetupError(billingResult))
                }
            }

            override fun onBillingServiceDisconnected() = events.accept(BillingEvent.Disconnected(store))
        })

    override fun close() {
        reconnection?.dispose()
        reconnection = null
        storeClient?.endConnection()
        storeClient = null
    }
}

@Module
@InstallIn(SingletonComponent::class)
interface BillingModule {
    @Binds
    fun bindBillingClientFactory(factory: StoreBillingClientFactory): BillingClient.BillingClientFactory
}
