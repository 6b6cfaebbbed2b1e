/*
 * Wraps the Play Billing client for one application. It connects to the client, queries product
 * details and existing purchases by type, launches the purchase flow and handles the purchase
 * updates the client sends back. A purchase registers its listener under the product id.
 * onPurchasesUpdated then processes each purchase on a background coroutine, acknowledges any
 * purchase not yet acknowledged and passes it to the base class's backend send. The notify methods
 * deliver progress, completion and failure to the listeners stored for that id, and completion and
 * error also empty that id's list. connect must finish before queries can use the client.
 */
package app.billing2

import android.app.Activity
import android.app.Application

import analytics.purchase.PurchaseEventLogger

import app.billingmodel.PurchaseWrapper
import app.billingmodel.SkuDetailsProduct
import app.billingmodel.productSelectedEvent
import app.billingservice.BillingService
import logging.AppLogger
import startup.StartupRepository
import app.subscription.BillingRepositoryBase
import app.subscription.PurchaseListener
import app.subscription.SubscriptionRepository

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.repository.subscription.model.value.IabProduct
import uk.co.valroro.disciple.core.repository.subscription.model.value.IabPurchase
import uk.co.valroro.lippert.R

class AndroidBillingRepository(
    private val application: Application,
    billingService: BillingService,
    appRepository: AppRepository,
    private val facebookEvents: PurchaseEventLogger,
    startupRepository: StartupRepository,
    private val subscriptionRepository: SubscriptionRepository
) : BillingRepositoryBase(billingService, appRepository, startupRepository), PurchasesUpdatedListener {
    private var productType: String? = null
    /**
     * Backing field for isConnected. It becomes true only in the setup callback and false on
     * disconnect or stop.
     */
    private var connected: Boolean = false
    // Listeners waiting for the outcome of a purchase, keyed by product id
    private val listenersByProductId = mutableMapOf<String, MutableList<PurchaseListener>>()
    /**
     * Starts as a no-op. setConnectionListener replaces it, and every finished setup callback
     * invokes it.
     */
    private var connectedListener: () -> Unit = {}

    /**
     * Built once per repository, with this object as the purchases-updated listener. Every
     * purchase outcome from launchBillingFlow therefore arrives in onPurchasesUpdated.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    companion object {
        private const val TAG = "TEST_NEW_LIB_AndroidBillingRep"
    }

    /**
     * Lists grow per product id. A listener added twice is called twice, and a list is emptied
     * only by notifyPurchaseCompleted or notifyPurchaseError.
     */
    private fun addListener(productId: String, listener: PurchaseListener) {
        if (listenersByProductId[productId] == null) {
            listenersByProductId[productId] = mutableListOf()
        }
        listenersByProductId[productId]?.add(listener)
    }

    /**
     * startConnection is asynchronous, so isConnected stays false until onBillingSetupFinished
     * runs. If the client is already ready, this returns without a new callback.
     */
    override fun connect() {
        if (billingClient.isReady) {
            AppLogger.debug(TAG, "BillingClient::already connected")
            return
        }

        AppLogger.debug(TAG, "BillingClient::connecting")
        billingClient.startConnection(object : BillingClientStateListener {
            // The result code in p0 is not inspected. Any finished setup loads products, runs the
            // listener and marks the repository connected.
            override fun onBillingSetupFinished(p0: BillingResult) {
                AppLogger.debug(
                    TAG,
                    "BillingClient::connected, was connected: $isConnected"
                )
                // Order matters here: products load and the listener runs before isConnected is
                // set. During that call, isConnected still reads false.
                loadProducts()
                connectedListener()
                isConnected = true
            }

            override fun onBillingServiceDisconnected() {
                AppLogger.debug(TAG, "BillingClient::disconnected")
                isConnected = false
            }
        })
    }

    /**
     * Public view of the connected field. stop writes the field directly rather than through this
     * setter.
     */
    var isConnected: Boolean
        get() = connected
        set(value) {
            connected = value
        }

    /**
     * Maps a response code to a localized message. For example, USER_CANCELED gives the
     * user_canceled string, and any code not listed falls to error_generic.
     */
    fun getErrorMessage(@BillingClient.BillingResponseCode responseCode: Int): String {
        return when (responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> application.getString(R.string.service_disconnected)
            BillingClient.BillingResponseCode.OK -> application.getString(R.string.success)
            BillingClient.BillingResponseCode.USER_CANCELED -> application.getString(R.string.user_canceled)
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> application.getString(R.string.service_unavaiable)
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> application.getString(R.string.billing_unavailable)
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> application.getString(R.string.item_unavaiable)
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> application.getString(R.string.developer_error)
            BillingClient.BillingResponseCode.ERROR -> application.getString(R.string.billing_error)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> application.getString(R.string.item_alread_owned)
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> application.getString(R.string.item_not_owned)
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> application.getString(R.string.feature_not_supported)
            else -> application.getString(R.string.error_generic)
        }
    }

    /**
     * A null skus array returns an empty list without calling the client. Otherwise this suspends
     * on the ktx querySkuDetails extension and wraps each SkuDetails in a SkuDetailsProduct, in
     * the order returned. A null skuDetailsList gives an empty list, and the response code is only
     * logged, not thrown.
     */
    suspend fun querySkuDetails(skus: Array<String>?, skuType: String) : List<IabProduct> {
        AppLogger.debug(TAG, "SKUS LOAD: $skuType ${skus?.joinToString { it }}")
        return skus?.let {
            // The array is copied into a list because setSkusList takes a List of strings.
            val skuList = ArrayList<String>()
            skuList.addAll(it)

            val params = SkuDetailsParams.newBuilder()
            params
                .setSkusList(skuList).setType(skuType)
            AppLogger.debug(TAG, "BEFORE COR: "+Thread.currentThread().name + " isReady: ${billingClient.isReady} connected: $connected")
            val result = billingClient.querySkuDetails(params.build())
            AppLogger.debug(TAG, "AFTER COR: "+Thread.currentThread().name)
            ArrayList<IabProduct>().apply {
                val tag = "$TAG" + "_" + skuType

                AppLogger.debug(tag, "RESULT: ${result.billingResult.debugMessage} ${result.billingResult.responseCode} size: ${result.skuDetailsList?.size}")
                result.skuDetailsList?.forEach {
                    AppLogger.debug(tag, "${it.priceCurrencyCode} : ${it.subscriptionPeriod} - ${it.description} ${it.title} ${it.iconUrl}")
                    AppLogger.debug(tag, "${it.freeTrialPeriod}|${it.sku}|${it.introductoryPricePeriod}")
                    AppLogger.debug(tag, "${it.originalPrice}|${it.originalPriceAmountMicros}|${it.price}|${it.priceAmountMicros}|")
                    AppLogger.debug(tag, "${it.introductoryPrice}|${it.introductoryPricePeriod}|${it.introductoryPriceCycles}|${it.introductoryPriceAmountMicros}")
                    AppLogger.debug(tag, "NEXT")
                    add(SkuDetailsProduct(it))
                }
            }
        } ?: arrayListOf()
    }

    /**
     * Only the PURCHASED state goes further; pending and other states are only logged. An already
     * acknowledged purchase returns without notifying anyone. The first sku is the key for
     * listener lookups. An empty sku list makes require throw IllegalArgumentException inside the
     * calling coroutine.
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        AppLogger.debug(TAG, "Purchased handle : ${purchase.skus} | ${purchase.purchaseState} | ${purchase.developerPayload} | ${purchase.isAcknowledged}")
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            AppLogger.debug(TAG, "Purchased successfully, isAck : ${purchase.isAcknowledged}")
            if (purchase.isAcknowledged) {
                return
            }

            val sku = purchase.skus.firstOrNull()
            require(sku != null) { "There should be at least one purchase product" }

            // Listeners are called on the main thread, because this runs inside a GlobalScope
            // coroutine on a background dispatcher.
            withContext(Dispatchers.Main) {
                AppLogger.debug(TAG, "Notify work in progress ${Thread.currentThread().name}")
                notifyPurchaseInProgress(sku)
                AppLogger.debug(TAG, "Notify work in progress done")
            }

            AppLogger.debug(TAG, "Try acknowledge ${purchase.skus}")
            // Suspends until the acknowledgement answers. Only an OK code sends the purchase on.
            // Any other code reports an error to that sku's listeners and clears them.
            val acknowledgePurchaseResult = billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build())

            AppLogger.debug(TAG, "Acknowledge result ${acknowledgePurchaseResult.responseCode}")

            if (acknowledgePurchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                AppLogger.debug(TAG, "Send purchase to backend ")
                sendPurchaseToBackend(PurchaseWrapper(purchase))
            } else {
                AppLogger.debug(TAG, "Failed to notify google billing")
                withContext(Dispatchers.Main) {
                    notifyPurchaseError(sku, getErrorMessage(acknowledgePurchaseResult.responseCode))
                }
            }
        } else {
            AppLogger.debug(TAG, "Purchased failed")
        }
    }

    /**
     * Does nothing for a null sku or an id with no list. The list is not cleared, so the same
     * listeners still receive the later completion or error.
     */
    override fun notifyPurchaseInProgress(sku: String?) {
        AppLogger.debug(TAG, "Notify purchase inprogress")
        if (sku != null) {
            (listenersByProductId[sku] ?: mutableListOf()).also {
                AppLogger.debug(TAG, "Listeners count ${it.size}")
                it.forEach {
                    it.onPurchaseInProgress(sku)
                }
            }
        }
    }

    /**
     * Acts only when the flag is true. If a connection was started but setup has not finished, the
     * flag is still false and endConnection is not called.
     */
    override fun stop() {
        if (connected) {
            AppLogger.debug(
                TAG,
                "BillingClient::connection stop"
            )
            billingClient.endConnection()
            connected = false
        }
    }

    /**
     * The listener is stored before the type check, so an immediate launch failure below can reach
     * it through notifyPurchaseError. Any IabProduct that is not a SkuDetailsProduct throws
     * RuntimeException.
     */
    override fun purchase(activity: Activity, product: IabProduct, purchaseCompleteListener: PurchaseListener) {
        AppLogger.debug(TAG, "Buying: ${product.productId}")
        productType = product.type
        product.productId?.let { addListener(it, purchaseCompleteListener) }

        if (product !is SkuDetailsProduct) {
            throw RuntimeException("Expected android iab product")
        }

        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(product.skuDetails)
            .build()

        // This result only says whether the purchase screen started. The purchase outcome arrives
        // later in onPurchasesUpdated.
        val result = billingClient.launchBillingFlow(activity, flowParams)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            AppLogger.debug(TAG, "launch billing flow successfully")

        } else {
            AppLogger.debug(TAG, "unable to launch billing flow")
            notifyPurchaseError(product.productId, getErrorMessage(result.responseCode))
        }
    }

    /**
     * Replaces any earlier listener. If the repository is already connected, the listener runs at
     * once; it also runs on every later setup callback.
     */
    override fun setConnectionListener(connectedListener: () -> Unit) {
        AppLogger.debug(TAG, "Set connection listener $isConnected")
        this.connectedListener = connectedListener
        if (isConnected) {
            connectedListener()
        }
    }

    /**
     * On OK, all purchases are handled one after another in a single GlobalScope coroutine, and a
     * null list does nothing. Any other code, including a user cancel, is only logged. No listener
     * is notified here, so the registered listeners stay in place.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        AppLogger.debug(TAG, "Purchase update status : ${result.responseCode} skus ${purchases?.joinToString(" ") ?: ""}")
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            GlobalScope.launch {
                purchases?.forEach { handlePurchase(it) }
            }
        } else {
            AppLogger.debug(TAG, "purchase error: ${getErrorMessage(result.responseCode)}")
        }
    }

    /**
     * When not connected, this does nothing: neither products nor the subscription repository are
     * refreshed.
     */
    override fun reloadProducts() {
        AppLogger.debug(TAG, "Reload products: $connected")
        if (connected) {
            loadProducts()
            subscriptionRepository.refresh()
        }
    }

    /**
     * The consume result is neither checked nor returned.
     */
    override suspend fun consumePurchase(purchaseToken: String) {
        AppLogger.debug(TAG, "Consume")
        billingClient.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build())
    }

    /**
     * Uses the synchronous queryPurchases. A null purchasesList yields an empty list, and each
     * purchase is wrapped in a PurchaseWrapper. querySubscriptionPurchases differs only in SkuType
     * and log tag.
     */
    override fun queryInAppPurchases(): List<IabPurchase> {
        AppLogger.debug("${TAG}_INAPP", "START")
        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        return ArrayList<IabPurchase>().apply {
            result.purchasesList?.forEach {
                AppLogger.debug("${TAG}_INAPP", "${it.skus}|${it.developerPayload}|${it.originalJson} ${it.isAcknowledged}")
                AppLogger.debug("${TAG}_INAPP", "${it.purchaseState} ${it.purchaseState} ${it.accountIdentifiers}")
                AppLogger.debug("${TAG}_INAPP", "NEXT")
                add(PurchaseWrapper(it))
            }
        }
    }

    override fun querySubscriptionPurchases(): List<IabPurchase> {
        AppLogger.debug("${TAG}_SUBS", "START")
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        return ArrayList<IabPurchase>().apply {
            result.purchasesList?.forEach {
                AppLogger.debug("${TAG}_SUBS", "${it.skus}|${it.developerPayload}|${it.originalJson} ${it.isAcknowledged}")
                AppLogger.debug("${TAG}_SUBS", "${it.purchaseState} ${it.purchaseState} ${it.accountIdentifiers}")
                AppLogger.debug("${TAG}_SUBS", "NEXT")
                add(PurchaseWrapper(it))
            }
        }
    }

    /**
     * Looks up the list by the purchase's productId, calls every listener, then clears the list.
     * After that, later events for the id reach only listeners added afterwards. A null purchase
     * does nothing.
     */
    override fun notifyPurchaseCompleted(purchase: IabPurchase?) {
        AppLogger.debug(TAG, "Notify completed purchase")
        if (purchase != null) {
            (listenersByProductId[purchase.productId] ?: mutableListOf()).also {
                AppLogger.debug(TAG, "Listeners count ${it.size}")
                it.forEach { purchaseListener ->
                    purchaseListener.onPurchaseCompleted(purchase)
                }
                it.clear()
            }
        }
    }

    /**
     * addListener stores only non-null ids, so a null sku finds no list and nothing is called.
     * When a list is found, each listener is called and the list is then emptied.
     */
    override fun notifyPurchaseError(sku: String?, errorMessage: String) {
        AppLogger.debug(TAG, "Notify error purchase")
        (listenersByProductId[sku] ?: mutableListOf()).also {
            AppLogger.debug(TAG, "Listeners count ${it.size}")
            it.forEach {
                it.onPurchaseFailed(sku ?: "", errorMessage)
            }
            it.clear()
        }
    }

    /**
     * productSelectedEvent returns a function, which is applied here to the injected event logger.
     */
    override suspend fun onProductSelected(product: IabProduct) { product.productSelectedEvent()(facebookEvents) }

    /**
     * Both product queries delegate to querySkuDetails and differ only in the SkuType they pass.
     */
    override suspend fun queryInAppProducts(skus: Array<String>?): List<IabProduct> =
        querySkuDetails(skus, BillingClient.SkuType.INAPP)

    override suspend fun querySubscriptionProducts(skus: Array<String>?): List<IabProduct> =
        querySkuDetails(skus, BillingClient.SkuType.SUBS)
}
