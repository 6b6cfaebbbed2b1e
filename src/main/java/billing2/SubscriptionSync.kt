/*
 * Restores owned subscriptions. It creates a billing client and queries "subs" purchases, keeping
 * only those whose package matches the app's. For each purchase it verifies with the server, then
 * consumes, then logs its SKU details; andThen starts each step only after the previous one
 * completes. Purchases run concurrently through flatMapCompletable. The factory's close is called
 * when the query-and-verify chain completes or fails.
 */
package billing2

import analytics.purchase.PurchaseEventLogger
import android.app.Application
import billing.BillingClient
import billing.RestoreOwnedSubscriptions
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import verification.VerifyPurchase
import com.android.billingclient.api.ConsumeParams
import javax.inject.Inject

class SubscriptionSync @Inject constructor(
    private val application: Application,
    private val verifyPurchase: VerifyPurchase,
    private val billingClientFactory: BillingClient.BillingClientFactory,
    private val facebookEvents: PurchaseEventLogger
) : RestoreOwnedSubscriptions {

    override fun invoke(): Completable {
        // fromCallable delays client creation until subscription. Each subscriber therefore
        // creates its own client, and a creation failure surfaces as an error of the returned
        // Completable.
        return Single.fromCallable { getBillingClient() }
            .flatMapCompletable { syncSubscriptions(it) }
    }

    private fun getBillingClient(): BillingClient {
        return billingClientFactory.create()
    }

    private fun syncSubscriptions(billingClient: BillingClient): Completable {
        return billingClient.queryPurchases("subs")
            .flatMapCompletable { verifyOwnPurchases(it, billingClient) }
            .doOnComplete { closeClient() }
            .doOnError { closeOnError(it) }
    }

    private fun verifyOwnPurchases(purchases: List<Purchase>, billingClient: BillingClient): Completable {
        // Purchases from other packages are skipped. An empty list gives an empty Observable, so
        // the Completable completes at once.
        return purchases
            .filter { it.packageName == application.packageName }
            .run { verifyAll(this, billingClient) }
    }

    private fun closeClient() {
        billingClientFactory.close()
    }

    private fun closeOnError(e: Throwable) {
        billingClientFactory.close()
    }

    private fun queryDetails(purchase: Purchase, billingClient: BillingClient): Completable {
        // defer postpones building the SKU params and calling querySkuDetails until andThen
        // subscribes, which happens only after consume completes.
        return Completable.defer { querySkuDetails(purchase, billingClient) }
    }

    private fun querySkuDetails(purchase: Purchase, billingClient: BillingClient): Completable {
        val skuList = purchase.skus
        val params = SkuDetailsParams.newBuilder()
            .setType("subs")
            .setSkusList(skuList)
            .build()

        return billingClient.querySkuDetails(params)
            .doOnSuccess { logSkuDetails(it) }
            .ignoreElement()
    }

    private fun logSkuDetails(skuDetailsList: List<SkuDetails>) {
        skuDetailsList.forEach { facebookEvents.logPurchase(it) }
    }

    /**
     * Completable with api error handled in verifyPurchase.
     */
    private fun verifyPurchase(billingClient: BillingClient, purchase: Purchase): Completable {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        val consume = billingClient.consume(consumeParams)
        val details = queryDetails(purchase, billingClient)

        return verifyPurchase.verify2(purchase)
            .andThen(consume)
            .andThen(details)
    }

    private fun verifyAll(purchases: List<Purchase>, billingClient: BillingClient): Completable {
        // An error from any one purchase fails the whole Completable, since flatMapCompletable
        // does not delay errors by default.
        return Observable.fromArray(*purchases.toTypedArray())
            .flatMapCompletable { verifyPurchase(billingClient, it) }
    }

}
