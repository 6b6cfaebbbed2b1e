/*
 * Runs a subscription purchase as an Observable of PurchaseItem stages. purchase looks up SKU
 * details for the chosen plan; if a purchase already lists that SKU it is processed directly,
 * otherwise a new or upgrade billing flow is launched and the matching purchase update is awaited.
 * Processing emits GOOGLE_PURCHASED, then API_VERIFIED once server verification completes, then
 * GOOGLE_ACKNOWLEDGED once acknowledgement completes, each step starting only after the previous
 * one. The billing client factory is closed on completion, error or disposal.
 */
package app.billing

import analytics.purchase.PurchaseEventLogger
import android.app.Activity
import billing.BillingClient
import billing.BillingErrors
import paywall.Paywall
import billing.PurchaseFlow
import billing.PurchaseItem
import billing.PurchaseItem.PurchaseStage
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import java.lang.ref.WeakReference
import verification.VerifyPurchase
import verification.VerifyPurchaseJob

class PurchaseController(
    private val verifyPurchase: VerifyPurchase,
    private val verifyPurchaseJob: VerifyPurchaseJob,
    private val billingClientFactory: BillingClient.BillingClientFactory,
    private val facebookEvents: PurchaseEventLogger,
    private val billingFlowParamsFactory: BillingFlowBuilder
) : PurchaseFlow {

    override fun purchase(activity: Activity, plan: Paywall.PaywallPlan, paywall: Paywall): Observable<PurchaseItem> {
        // The chain holds the Activity only weakly, and launchPurchase clears the reference once
        // the flow ends.
        val activityRef = WeakReference<Activity>(activity)
        val productId = plan.productId
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setType("subs")
            .setSkusList(listOf(productId))
            .build()
        // A new client is created for every purchase call, and only the factory is closed when the
        // stream ends.
        val billingClient = billingClientFactory.create()
        return querySkuDetails(billingClient, skuDetailsParams, productId)
            .flatMapObservable { product ->
                billingClient.queryPurchases(skuDetailsParams.skuType)
                    .flatMapObservable { purchaseList ->
                        val existingPurchase = purchaseList.firstOrNull { purchase ->
                            purchase.skus.contains(product.sku)
                        }
                        // A purchase that already lists this SKU is processed straight away, so no
                        // second billing flow opens for it.
                        if (existingPurchase == null) {
                            // With no current plan a plain flow is built; with one, update params
                            // describe a switch from the current plan to the chosen plan.
                            val currentPlan = paywall.currentPlan
                            launchPurchase(
                                billingClient,
                                if (currentPlan == null) {
                                    billingFlowParamsFactory.createFlowParams(product)
                                } else {
                                    billingFlowParamsFactory.createUpdateFlowParams(
                                        currentPlan,
                                        plan,
                                        product
                                    )
                                },
                                activityRef
                            ).flatMapObservable { purchase ->
                                processPurchase(billingClient, plan, product, purchase)
                            }
                        } else {
                            processPurchase(billingClient, plan, product, existingPurchase)
                        }
                    }
                    .doOnComplete { facebookEvents.logPurchase(product) }
            }
            .doOnComplete { billingClientFactory.close() }
            .doOnError { billingClientFactory.close() }
            .doOnDispose(billingClientFactory::close)
    }

    /**
     * Only the first returned SKU is used; an empty list becomes a skuNotFound error carrying
     * productId.
     */
    fun querySkuDetails(billingClient: BillingClient,
                        skuDetailsParams: SkuDetailsParams,
                        productId: String): Single<SkuDetails> =
        billingClient.querySkuDetails(skuDetailsParams).flatMap { skuDetailsList ->
            if (skuDetailsList.isEmpty()) {
                Single.error<SkuDetails>(BillingErrors.skuNotFound(productId))
            } else {
                Single.just(skuDetailsList.first())
            }
        }

    fun launchPurchase(billingClient: BillingClient,
                       billingFlowParamsWrapper: BillingFlowParamsWrapper,
                       activityRef: WeakReference<Activity>): Single<Purchase> {
        // Purchase from the first update that contains the product being bought
        val existingPurchases = billingClient.purchaseUpdates()
            .flatMapMaybe { purchaseList ->
                val purchase = purchaseList.firstOrNull {
                    it.skus.contains(billingFlowParamsWrapper.productId)
                }
                // Updates without the product are dropped, and take(1) with singleOrError yields
                // the first match, failing if the update stream completes before one arrives.
                if (purchase == null) Maybe.empty<Purchase>() else Maybe.just(purchase)
            }
            .take(1)
            .singleOrError()
        // The reference is read at subscription, and if the Activity has been collected the Single
        // fails with IllegalArgumentException.
        return Single.fromCallable {
            activityRef.get() ?: throw IllegalArgumentException("Activity reference was garbage collected")
        }
        .flatMap {
            // purchaseUpdates is subscribed through andThen, so it is listened to only after
            // launchBillingFlow completes.
            billingClient.launchBillingFlow(it, billingFlowParamsWrapper.params).andThen(existingPurchases)
        }
        .doOnError { activityRef.clear() }
        .doOnSuccess { activityRef.clear() }
        .doOnDispose { activityRef.clear() }
    }

    // Keeps the verification job running while the purchase is verified and acknowledged
    fun processPurchase(billingClient: BillingClient,
                        plan: Paywall.PaywallPlan,
                        product: SkuDetails,
                        purchase: Purchase): Observable<PurchaseItem> {
        // The job is started on subscription and cancelled only on completion.
        return verifyAndAcknowledgePurchase(billingClient, plan, product, purchase)
            .doOnSubscribe { verifyPurchaseJob.start() }
            .doOnComplete { verifyPurchaseJob.cancel() }
    }

    fun verifyAndAcknowledgePurchase(billingClient: BillingClient,
                                     plan: Paywall.PaywallPlan,
                                     product: SkuDetails,
                                     purchase: Purchase): Observable<PurchaseItem> {
        // The stage given here is replaced by each copy below, so every emitted item carries its
        // own stage.
        val purchaseItem = PurchaseItem(plan, purchase, product, PurchaseStage.API_VERIFIED)
        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        val acknowledgeCompletable = billingClient.acknowledgePurchase(acknowledgeParams)
        // verifyPurchase is called here, but the returned work runs only when concatWith
        // subscribes to it.
        val verifyObservable = verifyPurchase(purchase)
            .toSingle { purchaseItem.copy(stage = PurchaseStage.API_VERIFIED) }
            .toObservable()
        val acknowledge = acknowledgeCompletable
            .toSingle { purchaseItem.copy(stage = PurchaseStage.GOOGLE_ACKNOWLEDGED) }
            .toObservable()

        // concatWith subscribes to each stage only after the previous completes, so a verification
        // error stops the stream before acknowledgement is attempted.
        return Observable
            .just(purchaseItem.copy(stage = PurchaseStage.GOOGLE_PURCHASED))
            .concatWith(verifyObservable)
            .concatWith(acknowledge)
    }

    companion object
}
