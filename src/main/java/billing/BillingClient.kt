package billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/** The store, as streams: each call waits for a connected store client. */
interface BillingClient {
    fun querySkuDetails(skuDetailsParams: SkuDetailsParams): Single<List<SkuDetails>>

    fun purchaseUpdates(): Observable<List<Purchase>>

    fun isFeatureSupported(feature: String): Single<Boolean>

    fun queryPurchases(skuType: String): Single<List<Purchase>>

    fun launchBillingFlow(activity: Activity, flowParams: BillingFlowParams): Completable

    fun acknowledgePurchase(acknowledgePurchaseParams: AcknowledgePurchaseParams): Completable

    /** Uses up a purchase, so that it can be bought again. */
    fun consume(consumeParams: ConsumeParams): Completable

    fun close()

    /** Connects to the store for each client it creates; [close] ends the last connection. */
    interface BillingClientFactory {
        fun create(): BillingClient

        fun close()
    }
}
