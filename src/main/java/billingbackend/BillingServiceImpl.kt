/*
 * Implements BillingService over Retrofit, covering the paywall's product ids and purchase
 * verification. Each answer moves onto answerScheduler before it reaches the subscriber.
 */
package billingbackend

import billing2.VerifyRequest
import billingservice.BillingService
import com.android.billingclient.api.Purchase
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import uk.co.valroro.disciple.backend.service.subscription.BillingServiceRetrofit

/** BillingService over HTTP; the answers come on [answerScheduler]. */
class BillingServiceImpl internal constructor(
    private val answerScheduler: Scheduler,
    private val billingServiceRetrofit: BillingServiceRetrofit
) : BillingService {
    private val requestBodyFactory = VerifyRequest.RequestBodyFactory()

    /**
     * Only the paywall's sku list is kept.
     */
    override fun productIds(): Single<List<String>> = billingServiceRetrofit.getPaywall().map { it.skus }.observeOn(answerScheduler)

    /**
     * Completes once the backend accepts the verify request, and fails when the request fails.
     */
    override fun verifyPurchase(purchase: Purchase): Completable =
        billingServiceRetrofit.verify(requestBodyFactory.create(purchase)).observeOn(answerScheduler)
}
