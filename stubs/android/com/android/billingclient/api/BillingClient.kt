// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: the
// members that the app calls. It answers as a store where the member has paid for nothing: no
// purchases, and a billing flow that ends without one. It sells the products of the catalogue file
// that the system property billing.catalogue names (stubs/billing/catalogue.json in the tests and
// the start command). Tests may add purchases through `purchases` and `sheetPurchases`; nothing in
// the app does.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    @Volatile
    var connectionState: Int = ConnectionState.DISCONNECTED
        private set

    val isReady: Boolean get() = connectionState == ConnectionState.CONNECTED

    private val main = Handler(Looper.getMainLooper())

    /**
     * Connection always succeeds, and onBillingServiceDisconnected is never called. The OK answer
     * is posted to the main looper, so it arrives only once that looper runs. The Play Billing
     * library can instead answer with an error such as BILLING_UNAVAILABLE and report a lost
     * service.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTING
        main.post {
            connectionState = ConnectionState.CONNECTED
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        connectionState = ConnectionState.CLOSED
    }

    /**
     * The feature argument is ignored: while connected, any feature is OK. The Play Billing
     * library answers FEATURE_NOT_SUPPORTED for features the store lacks.
     */
    fun isFeatureSupported(feature: String): BillingResult =
        BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) = main.post {
        responseListener.onSkuDetailsResponse(readyResult(), params.skusList.mapNotNull { catalogue[it] }.filter { it.type == params.skuType })
    }

    /** What the member owns of the type, answered at once. */
    fun queryPurchases(skuType: String) = PurchasesResult(readyResult(), purchases.filter { it.type == skuType }.map { it.purchase })

    fun queryPurchasesAsync(skuType: String, responseListener: PurchasesResponseListener) = main.post {
        responseListener.onQueryPurchasesResponse(readyResult(), purchases.filter { it.type == skuType }.map { it.purchase })
    }

    /** The store's sheet opens and is closed without a purchase, unless a test has one made there. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val bought = params.skuDetails?.sku?.let(sheetPurchases::remove)
        if (bought == null) {
            main.post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        } else {
            purchases.add(OwnedPurchase(bought, SkuType.SUBS))
            main.post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(bought)) }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Only the OwnedPurchase flag changes; the Purchase it wraps keeps the acknowledged value from
     * its JSON. So queryPurchases still reports an unacknowledged purchase as unacknowledged,
     * whereas the store reports it as acknowledged afterwards.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) = main.post {
        purchases.find { it.purchase.purchaseToken == params.purchaseToken }?.acknowledged = true
        responseListener.onAcknowledgePurchaseResponse(readyResult())
    }

    fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) = main.post {
        purchases.removeAll { it.purchase.purchaseToken == params.purchaseToken }
        responseListener.onConsumeResponse(readyResult(), params.purchaseToken)
    }

    private fun readyResult() = BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        // This build accepts a missing listener and a builder on which enablePendingPurchases was
        // never called. The library's builder throws IllegalArgumentException in either case.
        fun build() = BillingClient(listener)
    }

    /** A purchase that the store holds for the member. */
    class OwnedPurchase(val purchase: Purchase, val type: String) {
        var acknowledged = purchase.isAcknowledged
    }

    /** The store's answers; also the annotation that marks an Int as one of them. */
    @Retention(AnnotationRetention.SOURCE)
    annotation class BillingResponseCode {
        companion object {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        }
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    companion object {
        /** What the member owns in the store: nothing, unless a test adds to it. */
        @JvmField
        val purchases: MutableList<OwnedPurchase> = mutableListOf()

        /** What the store's sheet sells, by product: nothing, unless a test adds to it. */
        @JvmField
        val sheetPurchases: MutableMap<String, Purchase> = mutableMapOf()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        private val catalogue: Map<String, SkuDetails> by lazy {
            val products = System.getProperty("billing.catalogue")?.let { File(it) }?.takeIf { it.exists() }
                ?.let { JSONObject(it.readText()).getJSONArray("products") }
            (0 until (products?.length() ?: 0)).map { SkuDetails(products!!.getJSONObject(it).toString()) }.associateBy { it.sku }
        }
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

// The billing library's Kotlin extensions: each asynchronous call, awaited.
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    kotlinx.coroutines.suspendCancellableCoroutine { continuation ->
        querySkuDetailsAsync(params) { result, list -> continuation.resumeWith(Result.success(SkuDetailsResult(result, list))) }
    }

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    kotlinx.coroutines.suspendCancellableCoroutine { continuation ->
        acknowledgePurchase(params) { result -> continuation.resumeWith(Result.success(result)) }
    }

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    kotlinx.coroutines.suspendCancellableCoroutine { continuation ->
        consumeAsync(params) { result, token -> continuation.resumeWith(Result.success(ConsumeResult(result, token))) }
    }

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

/** A purchase, read from the store's JSON for it. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val skus: ArrayList<String> = ArrayList<String>().apply {
        json.optJSONArray("productIds")?.let { ids -> for (i in 0 until ids.length()) add(ids.getString(i)) }
        json.optString("productId").takeIf { it.isNotEmpty() && isEmpty() }?.let { add(it) }
    }
    val purchaseToken: String get() = json.optString("purchaseToken")
    val orderId: String get() = json.optString("orderId")
    val packageName: String get() = json.optString("packageName")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", true)
    val isAutoRenewing: Boolean get() = json.optBoolean("autoRenewing")
    val developerPayload: String get() = json.optString("developerPayload")
    val accountIdentifiers: AccountIdentifiers? get() = json.optString("obfuscatedAccountId").takeIf { it.isNotEmpty() }
        ?.let { AccountIdentifiers(it, json.optString("obfuscatedProfileId").takeIf { p -> p.isNotEmpty() }) }
    val purchaseState: Int get() = if (json.optInt("purchaseState", 0) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

/** A product's details, read from the store's JSON for it. */
class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")
    val type: String get() = json.optString("type")
    val title: String get() = json.optString("title")
    val name: String get() = json.optString("name", title)
    val description: String get() = json.optString("description")
    val price: String get() = json.optString("price")
    val priceAmountMicros: Long get() = json.optLong("price_amount_micros")
    val priceCurrencyCode: String get() = json.optString("price_currency_code")
    val subscriptionPeriod: String get() = json.optString("subscriptionPeriod")
    val freeTrialPeriod: String get() = json.optString("freeTrialPeriod")
    val iconUrl: String get() = json.optString("iconUrl")
    val introductoryPrice: String get() = json.optString("introductoryPrice")
    val introductoryPriceAmountMicros: Long get() = json.optLong("introductoryPriceAmountMicros")
    val introductoryPriceCycles: Int get() = json.optInt("introductoryPriceCycles")
    val introductoryPricePeriod: String get() = json.optString("introductoryPricePeriod")
    val originalPrice: String get() = json.optString("original_price", price)
    val originalPriceAmountMicros: Long get() = json.optLong("original_price_micros", priceAmountMicros)
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

class SkuDetailsParams private constructor(val skuType: String, val skusList: List<String>) {
    class Builder internal constructor() {
        private var type = BillingClient.SkuType.SUBS
        private var skus: List<String> = emptyList()

        fun setType(type: String) = apply { this.type = type }

        fun setSkusList(skus: List<String>) = apply { this.skus = skus.toList() }

        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?, val subscriptionUpdateParams: SubscriptionUpdateParams?) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        private var updateParams: SubscriptionUpdateParams? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { updateParams = params }

        fun build() = BillingFlowParams(skuDetails, updateParams)
    }

    class SubscriptionUpdateParams private constructor(val oldSkuPurchaseToken: String?, val replaceSkusProrationMode: Int) {
        class Builder internal constructor() {
            private var token: String? = null
            private var mode = ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY

            fun setOldSkuPurchaseToken(token: String) = apply { this.token = token }

            fun setReplaceSkusProrationMode(mode: Int) = apply { this.mode = mode }

            fun build() = SubscriptionUpdateParams(token, mode)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    object ProrationMode {
        const val UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY = 0
        const val IMMEDIATE_WITH_TIME_PRORATION = 1
        const val IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2
        const val IMMEDIATE_WITHOUT_PRORATION = 3
        const val DEFERRED = 4
        const val IMMEDIATE_AND_CHARGE_FULL_PRICE = 5
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""

        fun setPurchaseToken(token: String) = apply { this.token = token }

        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""

        fun setPurchaseToken(token: String) = apply { this.token = token }

        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
